/*
 * Runs one clip request against MainActivity state and reports through done whether anything was
 * acted on, while another thread waits on latch. Every path releases the latch once; the WebView
 * path hands that duty to ScriptPositionCallback. The request is checked first against the current
 * mode, session, page and deadline, and a stale request only releases the latch. A current request
 * then either stops playback, starts a new clip, or, when the clip window is open or a replay
 * or return is asked for, acts on that window.
 */
package app.playback;

import android.os.SystemClock;
import android.view.View;

import com.evvizo.receiver.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlayRequestTask implements Runnable {
    public final MainActivity activity;
    public final String sessionId;
    public final boolean byId;
    public final long targetId;
    /**
     * Compared with elapsedRealtime, so a request that waited in the queue past this moment is
     * dropped.
     */
    public final long deadline;
    public final CountDownLatch latch;
    public final boolean hide;
    /**
     * Set to true only when a step actually ran, so the waiter can tell acted-on requests from
     * dropped ones.
     */
    public final AtomicBoolean done;
    public final boolean clipReplay;
    public final boolean clipReturn;
    public final String clipId;
    public final boolean clipPlay;
    public final String action;
    public final String title;
    public final String detail;
    public final String speech;
    public final String url;
    public final int part;
    public final int readingRequest;

    public PlayRequestTask(MainActivity activity, String sessionId, boolean byId, long targetId, long deadline,
                    CountDownLatch latch, boolean hide, AtomicBoolean done, boolean clipReplay,
                    boolean clipReturn, String clipId, boolean clipPlay, String action, String title,
                    String detail, String speech, String url, int part, int readingRequest) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.byId = byId;
        this.targetId = targetId;
        this.deadline = deadline;
        this.latch = latch;
        this.hide = hide;
        this.done = done;
        this.clipReplay = clipReplay;
        this.clipReturn = clipReturn;
        this.clipId = clipId;
        this.clipPlay = clipPlay;
        this.action = action;
        this.title = title;
        this.detail = detail;
        this.speech = speech;
        this.url = url;
        this.part = part;
        this.readingRequest = readingRequest;
    }

    @Override
    public void run() {
        // With byId, a picture book must be open and targetId must equal the current page; a
        // negative id never matches. For example, targetId 2 with pageIndex 3 is rejected. Without
        // byId, the request is valid only while no picture book is open.
        if (!activity.webMode || !sessionId.equals(activity.sessionId)
                || (byId ? activity.pictureBook == null || targetId < 0
                        || targetId != activity.pageIndex : activity.pictureBook != null)
                || SystemClock.elapsedRealtime() > deadline) {
            latch.countDown();
            return;
        }
        // Once the request is current, hide outranks every other flag.
        if (hide) {
            activity.resumeVideo();
            activity.stopAllAudio();
            done.set(true);
            latch.countDown();
            return;
        }
        // A new clip starts only when no replay or return was asked for and no clip window is
        // showing. The generation is captured now, so the asynchronous reply can detect a session
        // change.
        if (!clipReplay && !clipReturn && !activity.videoController.isShowing()) {
            int generation = activity.sessionGeneration;
            if (byId) {
                done.set(activity.handleClip(targetId, action, title, detail, speech, clipId, url, part, readingRequest));
            } else if (activity.webView.getVisibility() == View.VISIBLE) {
                // The script returns the paused video's time in whole milliseconds, or -1 if there
                // is no video or it is playing. For example, a video paused at 12.3456 s gives
                // 12346.
                activity.webView.evaluateJavascript(
                        "(() => {const v=document.querySelector('video');return v && v.paused ? Math.round(v.currentTime*1000) : -1;})()",
                        new ScriptPositionCallback(activity, generation, deadline, targetId, done, action, title,
                                detail, speech, clipId, url, part, readingRequest, latch));
                // Returns without counting down; the callback's finally block releases the latch
                // once the script replies.
                return;
            } else if (activity.videoView.getVisibility() == View.VISIBLE
                    && activity.videoView.getDuration() > 0 && !activity.videoView.isPlaying()
                    && activity.isCurrentSentence(targetId, activity.videoView.getCurrentPosition())) {
                done.set(activity.handleClip(targetId, action, title, detail, speech, clipId, url, part, readingRequest));
            }
            latch.countDown();
            return;
        }
        // This point is reached when the clip window is open or a replay or return was asked for.
        // It acts only if clipId matches the window's clip and one of play, replay or return is
        // set.
        if (clipId.equals(activity.videoController.clipId)
                && (clipPlay || clipReplay || clipReturn)) {
            // Skipping while the state is loading avoids a second loadVideo call on a load already
            // in progress.
            if (clipReplay && !"loading".equals(activity.videoController.state)) {
                activity.videoController.loadVideo();
            }
            if (clipReturn) {
                activity.resumeVideo();
            }
            done.set(true);
        }
        latch.countDown();
    }
}
