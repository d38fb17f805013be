/*
 * Replays a stored time: every click calls replaySegment on the activity with the time captured
 * when the listener was built, and each mode branch makes that same call.
 */
package app.playback;

import android.view.View;

import com.evvizo.receiver.MainActivity;

public final class ClickSeekListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    /**
     * Fixed per listener, so each button keeps replaying its own segment however often it is
     * clicked.
     */
    public final long time;

    public ClickSeekListener(MainActivity activity, long time, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.time = time;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                activity.replaySegment(time);
                return;
            }
            default: {
                activity.replaySegment(time);
                return;
            }
        }
    }
}
