/*
 * Runnable that keeps rescheduling itself on the activity's main handler, in one of two modes.
 * Mode 0 calls syncStoryPosition every 500 ms and has no stop condition of its own. Any other mode
 * follows page audio every 200 ms: it maps the player's position to a page and turns to it when it
 * differs. It stops rescheduling once audio is no longer pending, the player is null or no
 * storyboard is loaded.
 */
package app.playback;

import android.media.MediaPlayer;

import com.evvizo.receiver.MainActivity;

public final class ProgressTicker implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public ProgressTicker(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                activity.syncStoryPosition();
                activity.mainHandler.postDelayed(this, 500L);
                break;
            default:
                MediaPlayer player = activity.pageAudioPlayer;
                if (activity.pageAudioPending && player != null) {
                    Storyboard book = activity.pictureBook;
                    if (book != null) {
                        int page = book.pageForTime(player.getCurrentPosition());
                        if (page != activity.pageIndex) {
                            activity.showPage(page, true);
                        }
                        activity.mainHandler.postDelayed(this, 200L);
                    }
                }
                break;
        }
    }
}
