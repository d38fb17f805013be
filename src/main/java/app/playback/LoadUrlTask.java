/*
 * Captures an action and its value so that a later call to handleAction on MainActivity, once
 * posted to a handler or thread, uses the values from the moment of posting.
 */
package app.playback;

import com.evvizo.receiver.MainActivity;

public final class LoadUrlTask implements Runnable {
    public final MainActivity activity;
    public final String action;
    public final long value;

    public LoadUrlTask(MainActivity activity, String action, long value) {
        this.activity = activity;
        this.action = action;
        this.value = value;
    }

    @Override
    public void run() {
        activity.handleAction(action, value);
    }
}
