/*
 * Plays a sentence later: when run, it calls playSentence with the stored start and end unless a
 * clip window is showing by then. A clip window opened between posting and running therefore
 * blocks the play.
 */
package app.playback;

import com.evvizo.receiver.MainActivity;

public final class SeekTask implements Runnable {
    public final MainActivity activity;
    public final long start;
    public final long end;

    public SeekTask(MainActivity activity, long start, long end) {
        this.activity = activity;
        this.start = start;
        this.end = end;
    }

    @Override
    public void run() {
        if (!activity.videoController.isShowing()) activity.playSentence(start, end);
    }
}
