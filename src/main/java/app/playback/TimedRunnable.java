/*
 * Runs posted or delayed work where token holds a value captured when the task was made. Kind 0 is
 * a sentence-audio load timeout and kind 1 forwards the token to checkSentenceAudible. Any other
 * kind finishes TextToSpeech startup for a TeachingPanel, with token as the init status. On
 * success the panel gets a voice, a progress listener and its queued text spoken; on failure the
 * engine is shut down.
 */
package app.playback;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;

import com.evvizo.receiver.MainActivity;

import java.util.Locale;
import java.util.Set;

public final class TimedRunnable implements Runnable {
    public final Object target;
    public final int token;
    public final int kind;

    public TimedRunnable(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // A changed sentenceSeekToken means a newer load owns the audio, and audible audio
                // means it loaded, so only a still-current silent load is released and reported as
                // timed out.
                if (this.token == activity.sentenceSeekToken && !activity.sentenceAudible) {
                    activity.releaseSentenceAudio();
                    activity.playbackState = "error";
                    activity.statusText.setText("本句音频加载超时");
                    return;
                }
                return;
            case 1:
                ((MainActivity) this.target).checkSentenceAudible(this.token);
                return;
            default:
                TeachingPanel panel = (TeachingPanel) this.target;
                int status = this.token;
                if (panel.ttsReleased || panel.tts == null) {
                    return;
                }
                int priority = status == TextToSpeech.SUCCESS ? Log.INFO : Log.WARN;
                // Engine queries can throw, so the fallback still logs the init status.
                try {
                    Log.println(priority, "LumaMateTeaching", "TTS init result=" + status + " defaultEngine=" + panel.tts.getDefaultEngine() + " visibleEngines=" + panel.tts.getEngines().size());
                } catch (RuntimeException e) {
                    Log.println(priority, "LumaMateTeaching", "TTS init result=" + status + " engine lookup failed exception=" + e.getClass().getSimpleName());
                }
                boolean ready = false;
                if (status == TextToSpeech.SUCCESS) {
                    TextToSpeech engine = panel.tts;
                    // Before API 21 it tries US and then generic English locales. Later versions
                    // try offline English voices in three passes: US, no country, then any
                    // country. For example, if only an installed en-GB voice exists, the first two
                    // passes fail and the null pass selects it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        ready = TeachingPanel.selectLegacyLocale(engine, Locale.US) || TeachingPanel.selectLegacyLocale(engine, Locale.ENGLISH);
                    } else {
                        Set<Voice> voices = engine.getVoices();
                        if (voices == null || voices.isEmpty()) {
                            Log.w("LumaMateTeaching", "TTS engine reported no voices");
                        } else {
                            ready = TeachingPanel.selectOfflineVoice(engine, voices, "US");
                            ready = ready || TeachingPanel.selectOfflineVoice(engine, voices, "");
                            if (ready || TeachingPanel.selectOfflineVoice(engine, voices, null)) {
                                ready = true;
                            }
                        }
                    }
                }
                if (ready) {
                    panel.ttsReady = true;
                    int callbackResult = panel.tts.setOnUtteranceProgressListener(new SpeechProgressListener(panel));
                    if (callbackResult != TextToSpeech.SUCCESS) {
                        Log.w("LumaMateTeaching", "Speech callback registration failed result=" + callbackResult);
                    }
                    // Text queued while the engine was starting is spoken only now.
                    panel.speakPending();
                    return;
                }
                // Without a usable voice, waiting text is marked unavailable at the current
                // readingRequest and dropped. tts is nulled after shutdown, so later code sees no
                // engine.
                if (!panel.pendingText.isEmpty()) {
                    panel.state = "unavailable";
                    panel.failedRequest = panel.readingRequest;
                }
                panel.pendingText = "";
                panel.tts.shutdown();
                panel.tts = null;
                return;
        }
    }
}
