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
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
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
    private static final String ENGINE_CLASS = "embeddedTts";
    private static final String STREAM_ID = String.valueOf(3);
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
    public int speakIndex;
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
    public volatile int playingIndex;
    public volatile int errorIndex;

    public TeachingPanel(MainActivity activity) {
        this.pendingText = "";
        this.state = "idle";
        this.utteranceId = "";
        this.activity = activity;
        this.panelScroll = (ScrollView) activity.findViewById(R.id.tv_teaching_panel);
        this.sectionView = (TextView) activity.findViewById(R.id.tv_teaching_section);
        this.titleView = (TextView) activity.findViewById(R.id.tv_teaching_title);
        this.detailLayout = (LinearLayout) activity.findViewById(R.id.tv_teaching_detail);
        this.density = activity.getResources().getDisplayMetrics().density;
        this.panelScroll.setBackground(new WaveDrawable(this.density));
        this.sectionView.setTextColor(-3484721);
        this.titleView.setTextColor(-527125);
        this.titleView.setTypeface(Typeface.create("casual", 1));
    }

    public static void postToUi(TeachingPanel panel, String startedId, String str, Integer num) {
        // getClass only forces a NullPointerException when panel is null, before any task is
        // built.
        panel.getClass();
        // The event is wrapped so it runs on the UI thread, where the panel's views can be
        // touched.
        SpeechEventTask task = new SpeechEventTask(panel, startedId, str, num);
        panel.activity.runOnUiThread(task);
    }

    /**
     * A locale counts only when the engine lists ENGINE_CLASS among its features, and only then is
     * setLanguage applied; otherwise isLanguageAvailable is queried just for the log. An embedded
     * locale whose setLanguage returns a negative code still fails.
     */
    public static boolean selectLegacyLocale(TextToSpeech engine, Locale locale) {
        boolean embedded;
        int status;
        int priority;
        Set<String> features = engine.getFeatures(locale);
        if (features != null && features.contains(ENGINE_CLASS)) {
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
            priority = 4;
        } else {
            priority = 5;
        }
        Log.println(priority, TAG, "Legacy voice locale=" + locale + " embedded=" + embedded + " selected=" + available + " languageStatus=" + status);
        return available;
    }

    /**
     * Keeps English voices only; a null country accepts any country, while an empty string matches
     * voices with no country. Network-only and notInstalled voices are skipped, and the first
     * voice whose setVoice returns 0 wins; the counters only feed the failure log.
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
                        if (features != null && features.contains("notInstalled")) {
                            missing++;
                        } else if (engine.setVoice(voice) == 0) {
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
        int i;
        TextView line = new TextView(this.activity);
        line.setText(text);
        if (color < 0) {
            i = -3484721;
        } else {
            i = -14669531;
        }
        line.setTextColor(i);
        line.setTextSize(wrap ? 15.0f : 17.0f);
        line.setLineSpacing(dp(3), 1.0f);
        if (wrap) {
            line.setGravity(17);
        }
        if (color >= 0) {
            int radius = dp(8);
            GradientDrawable background = new GradientDrawable();
            background.setColor(WaveDrawable.BAR_COLORS[color % 3]);
            background.setCornerRadius(radius);
            line.setBackground(background);
            line.setPadding(dp(11), dp(8), dp(11), dp(8));
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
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
     * statusView is the spoken text, index picks the view and values becomes speakIndex. A
     * negative index falls back to titleView only when its text equals the spoken text; an
     * out-of-range index leaves currentView unchanged. Animation is asked for only on a list line
     * without durationMatch.
     */
    public final void setCurrent(String statusView, int index, int values, boolean durationMatch) {
        this.currentText = statusView;
        boolean z = false;
        boolean animate = !durationMatch && index >= 0;
        this.animate = animate;
        this.speakIndex = values;
        if (index >= 0 && index < this.views.size()) {
            z = true;
        }
        if (z) {
            this.currentView = this.views.get(index);
        } else if (index < 0 && this.titleView.getText().toString().equals(statusView)) {
            this.currentView = this.titleView;
        }
    }

    /**
     * True highlights currentText and publishes speakIndex as playingIndex; false clears the
     * highlight with an empty string and sets playingIndex to 0, even when no view is current.
     */
    public final void applyHighlight(boolean durationMatch) {
        int i;
        if (durationMatch) {
            i = this.speakIndex;
        } else {
            i = 0;
        }
        this.playingIndex = i;
        TextView view = this.currentView;
        if (view == null) {
            return;
        }
        String highlighted = "";
        if (durationMatch) {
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
        params.put("utteranceId", this.utteranceId);
        params.put("streamType", STREAM_ID);
        if (Build.VERSION.SDK_INT < 21) {
            params.put(ENGINE_CLASS, "true");
        }
        result = this.tts.speak(this.pendingText, 0, params);
        // A result of -1 records the error at the current speakIndex; pendingText is cleared
        // either way, so a rejected text is not retried.
        if (result == -1) {
            this.state = "error";
            this.errorIndex = this.speakIndex;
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
        this.speakIndex = 0;
        this.errorIndex = 0;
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
