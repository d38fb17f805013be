/*
 * Finishes the WebView branch of PlayRequestTask. It receives the paused video's position from the
 * script and, if the request is still valid, starts the clip and stores the outcome in done. The
 * latch is released in finally, so the waiting thread is freed even when the reply cannot be
 * parsed.
 */
package app.playback;

import android.os.SystemClock;
import android.webkit.ValueCallback;

import com.evvizo.receiver.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScriptPositionCallback implements ValueCallback<String> {
    public final MainActivity activity;
    /**
     * Holds the session generation captured when the script was requested; on reply it is compared
     * with the current sessionGeneration to detect a session change.
     */
    public final int generation;
    public final long deadline;
    public final long requestToken;
    public final AtomicBoolean done;
    public final String action;
    public final String title;
    public final String detail;
    public final String speech;
    public final String clipId;
    public final String url;
    public final int part;
    public final int readingRequest;
    public final CountDownLatch latch;

    public ScriptPositionCallback(MainActivity activity, int generation, long deadline, long requestToken,
                           AtomicBoolean done, String action, String title, String detail,
                           String speech, String clipId, String url, int part, int readingRequest,
                           CountDownLatch latch) {
        this.activity = activity;
        this.generation = generation;
        this.deadline = deadline;
        this.requestToken = requestToken;
        this.done = done;
        this.action = action;
        this.title = title;
        this.detail = detail;
        this.speech = speech;
        this.clipId = clipId;
        this.url = url;
        this.part = part;
        this.readingRequest = readingRequest;
        this.latch = latch;
    }

    @Override
    public void onReceiveValue(String value) {
        try {
            // The reply is the JSON text of a number: -1 when no paused video exists. A reply of
            // null or any non-integer text throws here and plays nothing.
            long videoMs = Long.parseLong(value);
            // Time has passed since the request, so every condition is checked again. The
            // generation must be unchanged, the position must not be -1, the deadline must not
            // have passed, and the position must still belong to the requested sentence.
            if (generation == activity.sessionGeneration && videoMs >= 0
                    && SystemClock.elapsedRealtime() <= deadline
                    && activity.isCurrentSentence(requestToken, videoMs)) {
                done.set(activity.handleClip(requestToken, action, title, detail, speech, clipId, url, part, readingRequest));
            }
        } catch (NumberFormatException ignored) {
            // The script returned no usable position; nothing to play.
        } finally {
            // Runs on success, rejection or parse failure alike, so the waiter is always released
            // exactly once.
            latch.countDown();
        }
    }
}
