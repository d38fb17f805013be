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
    public final int tabId;
    public final long deadline;
    public final long position;
    public final AtomicBoolean done;
    public final String title;
    public final String artist;
    public final String album;
    public final String source;
    public final String referer;
    public final String mime;
    public final int width;
    public final int height;
    public final CountDownLatch latch;

    public ScriptPositionCallback(MainActivity activity, int tabId, long deadline, long position,
                           AtomicBoolean done, String title, String artist, String album,
                           String source, String referer, String mime, int width, int height,
                           CountDownLatch latch) {
        this.activity = activity;
        this.tabId = tabId;
        this.deadline = deadline;
        this.position = position;
        this.done = done;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.source = source;
        this.referer = referer;
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.latch = latch;
    }

    @Override
    public void onReceiveValue(String value) {
        long position = this.position;
        AtomicBoolean done = this.done;
        String title = this.title;
        String artist = this.artist;
        String album = this.album;
        String source = this.source;
        String referer = this.referer;
        String mime = this.mime;
        int width = this.width;
        int height = this.height;
        CountDownLatch latch = this.latch;
        MainActivity activity = this.activity;
        try {
            // The reply is the JSON text of a number: -1 when no paused video exists. A reply of
            // null or any non-integer text throws here and plays nothing.
            long videoMs = Long.parseLong(value);
            // Time has passed since the request, so every condition is checked again. The
            // generation must be unchanged, the position must not be -1, the deadline must not
            // have passed, and the position must still belong to the requested sentence.
            if (tabId == activity.sessionGeneration && videoMs >= 0
                    && SystemClock.elapsedRealtime() <= deadline
                    && activity.isCurrentSentence(position, videoMs)) {
                done.set(activity.handleClip(position, title, artist, album, source, referer, mime, width, height));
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
