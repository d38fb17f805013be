/*
 * Shows a panel of teaching text lines and speaks the current one through a TextToSpeech engine or
 * a MediaPlayer, highlighting it while it plays. Its public fields are shared with the package's
 * callback classes. TimedRunnable finishes engine setup and flushes pendingText through
 * speakPending, PreparedListener and CompletionListener act only on the player still held in
 * speechPlayer, and failureTask reports a playback failure back here. setCurrent picks the view
 * and text that applyHighlight later marks, and reset returns all of this state to idle.
 */
package app.playback;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvizo.receiver.MainActivity;
import com.evvizo.receiver.tv.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class TeachingPanel {
    private static final String TAG = "LumaMateTeaching";
    public AudioTrack audioTrack;
    public TextView currentView;
    public final MainActivity activity;
    public boolean animate;
    public final LinearLayout detailLayout;
    public final float density;
    public final ScrollView panelScroll;
    public final TextView sectionView;
    /**
     * Callbacks compare the player they receive with this field, so once reset releases and nulls
     * it, late events from that player are ignored.
     */
    public MediaPlayer speechPlayer;
    public int readingRequest;
    public TextToSpeech tts;
    public final TextView titleView;
    public final ArrayList<TextView> views = new ArrayList<>();
    public String currentText = "";
    /**
     * Reaches onPlaybackFailed through DispatchRunnable's default branch; reset and a successful
     * prepare both remove it from panelScroll, so it fires only when neither comes first.
     */
    public final DispatchRunnable failureTask = new DispatchRunnable(this, 3);
    public boolean ttsReleased;
    /**
     * Set only after a voice or locale was chosen and the progress listener registered; reset
     * stops the engine only while it is true.
     */
    public boolean ttsReady;
    /**
     * Text waiting for the engine; an empty string means nothing is queued.
     */
    public String pendingText;
    public volatile String state;
    public volatile String utteranceId;
    public volatile int playingRequest;
    public volatile int failedRequest;

    public TeachingPanel(MainActivity activity) {
        this.pendingText = "";
        this.state = "idle";
        this.utteranceId = "";
        this.activity = activity;
        this.panelScroll = activity.findViewById(R.id.tv_teaching_panel);
        this.sectionView = activity.findViewById(R.id.tv_teaching_section);
        this.titleView = activity.findViewById(R.id.tv_teaching_title);
        this.detailLayout = activity.findViewById(R.id.tv_teaching_detail);
        this.density = activity.getResources().getDisplayMetrics().density;
        this.panelScroll.setBackground(new WaveDrawable(this.density));
        this.sectionView.setTextColor(-3484721);
        this.titleView.setTextColor(-527125);
        this.titleView.setTypeface(Typeface.create("casual", Typeface.BOLD));
    }

    public static void postToUi(TeachingPanel panel, String utteranceId, String event, Integer errorCode) {
        // The event is wrapped so it runs on the UI thread, where the panel's views can be
        // touched.
        SpeechEventTask task = new SpeechEventTask(panel, utteranceId, event, errorCode);
        panel.activity.runOnUiThread(task);
    }

    /**
     * A locale counts only when the engine lists KEY_FEATURE_EMBEDDED_SYNTHESIS among its features,
     * and only then is setLanguage applied; otherwise isLanguageAvailable is queried just for the
     * log. An embedded locale whose setLanguage returns a negative code still fails.
     */
    public static boolean selectLegacyLocale(TextToSpeech engine, Locale locale) {
        boolean embedded;
        int status;
        int priority;
        Set<String> features = engine.getFeatures(locale);
        if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS)) {
            embedded = true;
        } else {
            embedded = false;
        }
        if (embedded) {
            status = engine.setLanguage(locale);
        } else {
            status = engine.isLanguageAvailable(locale);
        }
        boolean available = embedded && status >= 0;
        if (available) {
            priority = Log.INFO;
        } else {
            priority = Log.WARN;
        }
        Log.println(priority, TAG, "Legacy voice locale=" + locale + " embedded=" + embedded + " selected=" + available + " languageStatus=" + status);
        return available;
    }

    /**
     * Keeps English voices only; a null country accepts any country, while an empty string matches
     * voices with no country. Network-only and not installed voices are skipped, and the first
     * voice whose setVoice succeeds wins; the counters only feed the failure log.
     */
    public static boolean selectOfflineVoice(TextToSpeech engine, Set<Voice> voices, String country) {
        int network = 0;
        int missing = 0;
        int rejected = 0;
        for (Voice voice : voices) {
            if (voice != null) {
                Locale locale = voice.getLocale();
                if ("en".equals(locale.getLanguage()) && (country == null || country.equals(locale.getCountry()))) {
                    if (voice.isNetworkConnectionRequired()) {
                        network++;
                    } else {
                        Set<String> features = voice.getFeatures();
                        if (features != null && features.contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) {
                            missing++;
                        } else if (engine.setVoice(voice) == TextToSpeech.SUCCESS) {
                            Log.i(TAG, "Selected offline voice locale=" + locale);
                            return true;
                        } else {
                            rejected++;
                        }
                    }
                }
            }
        }
        Log.w(TAG, "No offline voice country=" + country + " networkOnly=" + network + " notInstalled=" + missing + " rejected=" + rejected);
        return false;
    }

    /**
     * A negative color gives a plain line; zero or more gives a rounded, padded background from
     * BAR_COLORS[color % 3], so color 4 uses BAR_COLORS[1]. The view goes into detailLayout but not
     * into views, so callers must add it there to highlight it by index.
     */
    public final TextView addBlock(String text, int color, boolean wrap) {
        int textColor;
        TextView line = new TextView(this.activity);
        line.setText(text);
        if (color < 0) {
            textColor = -3484721;
        } else {
            textColor = -14669531;
        }
        line.setTextColor(textColor);
        line.setTextSize(wrap ? 15.0f : 17.0f);
        line.setLineSpacing(dp(3), 1.0f);
        if (wrap) {
            line.setGravity(Gravity.CENTER);
        }
        if (color >= 0) {
            int radius = dp(8);
            GradientDrawable background = new GradientDrawable();
            background.setColor(WaveDrawable.BAR_COLORS[color % 3]);
            background.setCornerRadius(radius);
            line.setBackground(background);
            line.setPadding(dp(11), dp(8), dp(11), dp(8));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(7);
        this.detailLayout.addView(line, params);
        return line;
    }

    /**
     * Rounds to whole pixels, e.g. density 1.5 gives dp(11) = round(16.5) = 17.
     */
    public final int dp(int value) {
        return Math.round(this.density * value);
    }

    public final void onPlaybackFailed() {
        // reset sets state to idle, so error must be written after it.
        reset();
        this.state = "error";
        Log.w(TAG, "Phone speech playback failed");
    }

    /**
     * text is the spoken text, index picks the view and request becomes readingRequest. A
     * negative index falls back to titleView only when its text equals the spoken text; an
     * out-of-range index leaves currentView unchanged. Animation is asked for only on a list line
     * that is not a phoneme.
     */
    public final void setCurrent(String text, int index, int request, boolean phoneme) {
        this.currentText = text;
        boolean inList = false;
        boolean animate = !phoneme && index >= 0;
        this.animate = animate;
        this.readingRequest = request;
        if (index >= 0 && index < this.views.size()) {
            inList = true;
        }
        if (inList) {
            this.currentView = this.views.get(index);
        } else if (index < 0 && this.titleView.getText().toString().equals(text)) {
            this.currentView = this.titleView;
        }
    }

    /**
     * True highlights currentText and publishes readingRequest as playingRequest; false clears the
     * highlight with an empty string and sets playingRequest to 0, even when no view is current.
     */
    public final void applyHighlight(boolean playing) {
        int request;
        if (playing) {
            request = this.readingRequest;
        } else {
            request = 0;
        }
        this.playingRequest = request;
        TextView view = this.currentView;
        if (view == null) {
            return;
        }
        String highlighted = "";
        if (playing) {
            highlighted = this.currentText;
        }
        WaveDrawable.highlightText(view, highlighted, this.animate);
    }

    public final void speakPending() {
        int result;
        if (this.pendingText.isEmpty()) {
            return;
        }
        this.utteranceId = UUID.randomUUID().toString();
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, this.utteranceId);
        params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            params.put(TextToSpeech.Engine.KEY_FEATURE_EMBEDDED_SYNTHESIS, "true");
        }
        result = this.tts.speak(this.pendingText, TextToSpeech.QUEUE_FLUSH, params);
        // An ERROR result records the failure at the current readingRequest; pendingText is
        // cleared either way, so a rejected text is not retried.
        if (result == TextToSpeech.ERROR) {
            this.state = "error";
            this.failedRequest = this.readingRequest;
            Log.w(TAG, "Speech queue rejected result=" + result);
        } else {
            Log.i(TAG, "Speech queued result=" + result);
        }
        this.pendingText = "";
    }

    public final void reset() {
        // The highlight must be cleared before currentView is nulled, or the old line would stay
        // marked.
        applyHighlight(false);
        this.currentView = null;
        this.utteranceId = "";
        this.pendingText = "";
        this.readingRequest = 0;
        this.failedRequest = 0;
        this.state = "idle";
        TextToSpeech engine = this.tts;
        // The engine is stopped but not shut down, so it stays usable for the next request.
        if (engine != null && this.ttsReady) {
            engine.stop();
        }
        this.panelScroll.removeCallbacks(this.failureTask);
        MediaPlayer player = this.speechPlayer;
        if (player != null) {
            player.release();
            this.speechPlayer = null;
        }
        AudioTrack track = this.audioTrack;
        if (track != null) {
            track.release();
            this.audioTrack = null;
        }
    }
}
