/*
 * Runs one clip request against MainActivity state and reports through done whether anything was
 * acted on, while another thread waits on latch. Every path releases the latch once; the WebView
 * path hands that duty to ScriptPositionCallback. The request is checked first against the current
 * mode, session, page and deadline, and a stale request only releases the latch. A current request
 * then either stops playback, starts a new clip, or, when the clip window is open or a pause or
 * stop is asked for, acts on that window.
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
    public final boolean stopRequested;
    /**
     * Set to true only when a step actually ran, so the waiter can tell acted-on requests from
     * dropped ones.
     */
    public final AtomicBoolean done;
    public final boolean pauseOnly;
    public final boolean stopOnly;
    public final String source;
    public final boolean forced;
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;
    public final String path;
    public final int retryCount;
    public final int mode;

    public PlayRequestTask(MainActivity activity, String sessionId, boolean byId, long targetId, long deadline,
                    CountDownLatch latch, boolean stopRequested, AtomicBoolean done, boolean pauseOnly,
                    boolean stopOnly, String source, boolean forced, String title, String artist,
                    String album, String genre, String path, int retryCount, int mode) {
        this.activity = activity;
        this.sessionId = sessionId;
        this.byId = byId;
        this.targetId = targetId;
        this.deadline = deadline;
        this.latch = latch;
        this.stopRequested = stopRequested;
        this.done = done;
        this.pauseOnly = pauseOnly;
        this.stopOnly = stopOnly;
        this.source = source;
        this.forced = forced;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.path = path;
        this.retryCount = retryCount;
        this.mode = mode;
    }

    @Override
    public void run() {
        MainActivity activity = this.activity;
        String sessionId = this.sessionId;
        boolean byId = this.byId;
        long targetId = this.targetId;
        long deadline = this.deadline;
        CountDownLatch latch = this.latch;
        boolean stopRequested = this.stopRequested;
        AtomicBoolean done = this.done;
        boolean pauseOnly = this.pauseOnly;
        boolean stopOnly = this.stopOnly;
        String source = this.source;
        boolean forced = this.forced;
        String title = this.title;
        String artist = this.artist;
        String album = this.album;
        String genre = this.genre;
        String path = this.path;
        int retryCount = this.retryCount;
        int mode = this.mode;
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
        // Once the request is current, a stop outranks every other flag.
        if (stopRequested) {
            activity.resumeVideo();
            activity.stopAllAudio();
            done.set(true);
            latch.countDown();
            return;
        }
        // A new clip starts only when no pause or stop was asked for and no clip window is
        // showing. The generation is captured now, so the asynchronous reply can detect a session
        // change.
        if (!pauseOnly && !stopOnly && !activity.videoController.isShowing()) {
            int generation = activity.sessionGeneration;
            if (byId) {
                done.set(activity.handleClip(targetId, title, artist, album, genre, source, path, retryCount, mode));
            } else if (activity.webView.getVisibility() == View.VISIBLE) {
                // The script returns the paused video's time in whole milliseconds, or -1 if there
                // is no video or it is playing. For example, a video paused at 12.3456 s gives
                // 12346.
                activity.webView.evaluateJavascript(
                        "(() => {const v=document.querySelector('video');return v && v.paused ? Math.round(v.currentTime*1000) : -1;})()",
                        new ScriptPositionCallback(activity, generation, deadline, targetId, done, title, artist,
                                album, genre, source, path, retryCount, mode, latch));
                // Returns without counting down; the callback's finally block releases the latch
                // once the script replies.
                return;
            } else if (activity.videoView.getVisibility() == View.VISIBLE
                    && activity.videoView.getDuration() > 0 && !activity.videoView.isPlaying()
                    && activity.isCurrentSentence(targetId, activity.videoView.getCurrentPosition())) {
                done.set(activity.handleClip(targetId, title, artist, album, genre, source, path, retryCount, mode));
            }
            latch.countDown();
            return;
        }
        // This point is reached when the clip window is open or a pause or stop was asked for. It
        // acts only if source matches the window's pending title and one of forced, pause or stop
        // is set.
        if (source.equals(activity.videoController.pendingTitle)
                && (forced || pauseOnly || stopOnly)) {
            // Skipping while the state is loading avoids a second loadVideo call on a load already
            // in progress.
            if (pauseOnly && !"loading".equals(activity.videoController.state)) {
                activity.videoController.loadVideo();
            }
            if (stopOnly) {
                activity.resumeVideo();
            }
            done.set(true);
        }
        latch.countDown();
    }
}
