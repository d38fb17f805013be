/*
 * Captures a URL and a position so that a later call to handleAction on MainActivity, once posted
 * to a handler or thread, uses the values from the moment of posting.
 */
package app.playback;

import com.evvizo.receiver.MainActivity;

public final class LoadUrlTask implements Runnable {
    public final MainActivity activity;
    public final String url;
    public final long position;

    public LoadUrlTask(MainActivity activity, String url, long position) {
        this.activity = activity;
        this.url = url;
        this.position = position;
    }

    @Override
    public void run() {
        activity.handleAction(url, position);
    }
}
