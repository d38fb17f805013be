/*
 * Calls seekSentence(0) on the activity for any click, whichever view was clicked.
 */
package app.playback;

import android.view.View;

import com.evvizo.receiver.MainActivity;

public final class StopClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public StopClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.seekSentence(0);
    }
}
