/*
 * Takes a WebView JavaScript result and passes it to syncProgress as a whole number.
 */
package app.playback;

import android.webkit.ValueCallback;

import com.evvizo.receiver.MainActivity;

public final class PositionCallback implements ValueCallback<String> {
    public final MainActivity activity;

    public PositionCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String raw) {
        // Values that do not parse as a long, such as null or 12.5, are dropped.
        try {
            activity.syncProgress(Long.parseLong(raw));
        } catch (Exception ignored) {
        }
    }
}
