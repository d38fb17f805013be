/*
 * Turns the reply of the video-state script into a PlaybackSnapshot, stores it in result and
 * releases latch for the waiting thread. Any reply without exactly three fields, including the
 * empty no-video reply and any parse error, gives an unknown state with position and duration 0.
 * The activity's story and sentence fields fill in the rest.
 */
package app.playback;

import android.webkit.ValueCallback;

import com.evvizo.receiver.MainActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;

public final class StateScriptCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final AtomicReference<PlaybackSnapshot> result;
    public final boolean fromPlayer;
    public final CountDownLatch latch;

    public StateScriptCallback(MainActivity activity, AtomicReference<PlaybackSnapshot> result,
                        boolean fromPlayer, CountDownLatch latch) {
        this.activity = activity;
        this.result = result;
        this.fromPlayer = fromPlayer;
        this.latch = latch;
    }

    @Override
    public void onReceiveValue(String value) {
        try {
            // Wrapping the reply in brackets lets JSONArray parse the JSON string literal WebView
            // returns and strip its quotes. For example, "paused|65000|120000" with quotes becomes
            // the bare text.
            JSONArray values = new JSONArray("[" + value + "]");
            // A limit of -1 keeps trailing empty fields, so the count reflects the real
            // separators. An empty reply splits into one field and falls to the unknown case.
            String[] fields = values.optString(0, "").split("\\|", -1);
            if (fields.length == 3) {
                // Values beyond the int range, about 24.8 days in milliseconds, throw here and are
                // reported as unknown.
                result.set(new PlaybackSnapshot(fields[0], Integer.parseInt(fields[1]),
                        Integer.parseInt(fields[2]), activity.storyAvailable, fromPlayer,
                        activity.sentencePlaying, activity.sentenceRequestMs, activity.playbackState));
            } else {
                result.set(new PlaybackSnapshot("unknown", 0, 0,
                        activity.storyAvailable, fromPlayer, activity.sentencePlaying,
                        activity.sentenceRequestMs, activity.playbackState));
            }
        } catch (Exception ignored) {
            result.set(new PlaybackSnapshot("unknown", 0, 0,
                    activity.storyAvailable, fromPlayer, activity.sentencePlaying,
                    activity.sentenceRequestMs, activity.playbackState));
        }
        // Counted down only after result is set, so the waiter sees the snapshot once await
        // returns.
        latch.countDown();
    }
}
