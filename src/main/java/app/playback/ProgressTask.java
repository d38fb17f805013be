/*
 * Shows receive progress for a named transfer as a whole percentage in the status text and keeps
 * the connect panel visible while data arrives.
 */
package app.playback;

import android.view.View;

import com.evvizo.receiver.MainActivity;
import com.evvizo.receiver.tv.R;

public final class ProgressTask implements Runnable {
    public final MainActivity activity;
    public final long total;
    public final long loaded;
    public final String name;

    public ProgressTask(MainActivity activity, long total, long loaded, String name) {
        this.activity = activity;
        this.total = total;
        this.loaded = loaded;
        this.name = name;
    }

    @Override
    public void run() {
        // Integer division truncates; for example, 1536 loaded of 4096 gives 37. A total of zero
        // or less shows 0, which avoids dividing by zero.
        long percent = total > 0 ? loaded * 100 / total : 0;
        activity.statusText.setText(activity.getString(R.string.receiving_value, name, percent));
        activity.connectPanel.setVisibility(View.VISIBLE);
    }
}
