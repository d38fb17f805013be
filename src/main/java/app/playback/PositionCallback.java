/*
 * Takes a WebView JavaScript result and passes it to syncProgress as a whole number.
 */
package app.playback;

import android.webkit.ValueCallback;

import com.evvizo.receiver.MainActivity;

public final class PositionCallback implements ValueCallback {
    public final MainActivity activity;

    public PositionCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String raw = (String) obj;
        MainActivity mainActivity = this.activity;

        // Values that do not parse as a long, such as null or 12.5, are dropped.
        try {
            mainActivity.syncProgress(Long.parseLong(raw));
        } catch (Exception ignored) {
        }
    }
}
