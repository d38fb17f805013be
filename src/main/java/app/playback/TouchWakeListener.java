/*
 * Records scroll activity: each finger move pushes the activity's scrollHoldUntil to five seconds
 * past the current uptime. Returning false leaves the event unconsumed, so the touched view still
 * scrolls normally.
 */
package app.playback;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.evvizo.receiver.MainActivity;

public final class TouchWakeListener implements View.OnTouchListener {
    public final MainActivity activity;

    public TouchWakeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            activity.scrollHoldUntil = SystemClock.uptimeMillis() + 5_000L;
        }
        return false;
    }
}
