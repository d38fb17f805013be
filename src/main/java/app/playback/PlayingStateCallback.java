/*
 * Takes the reply of a script that checks whether sentence audio is audible. If the request is
 * still current, it records the state as playing or loading, updates the wave highlight and
 * schedules the next check 80 ms later.
 */
package app.playback;

import android.webkit.ValueCallback;

import com.evvizo.receiver.MainActivity;

public final class PlayingStateCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final int requestId;

    public PlayingStateCallback(MainActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public void onReceiveValue(String value) {
        // A mismatched token means a newer seek has started, and a false sentencePlaying means
        // playback has stopped. Either way, returning here keeps the stale reply from overwriting
        // newer state and ends this polling chain.
        if (requestId != activity.sentenceSeekToken || !activity.sentencePlaying) {
            return;
        }
        // WebView passes the script result as JSON text, so only the literal true counts as
        // audible; null or any other text gives loading.
        activity.sentenceAudible = "true".equals(value);
        activity.playbackState = activity.sentenceAudible ? "playing" : "loading";
        WaveDrawable.highlightAll(activity.sentenceEnglish, activity.sentenceAudible);
        activity.sentenceHandler.postDelayed(new TimedRunnable(activity, requestId, 1), 80L);
    }
}
