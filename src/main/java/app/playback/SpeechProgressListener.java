/*
 * Turns UtteranceProgressListener callbacks into state strings (start becomes speaking, done
 * becomes idle, both error forms become error) and passes each with its utterance id to
 * TeachingPanel.postToUi. Only the overload with an error code sends a code; the others send null.
 */
package app.playback;

import android.speech.tts.UtteranceProgressListener;

public final class SpeechProgressListener extends UtteranceProgressListener {
    public final TeachingPanel controller;

    public SpeechProgressListener(TeachingPanel controller) {this.controller = controller;}

    @Override public final void onStart(String utteranceId) {TeachingPanel.postToUi(controller, utteranceId, "speaking", null);}

    @Override public final void onDone(String utteranceId) {TeachingPanel.postToUi(controller, utteranceId, "idle", null);}

    @Override public final void onError(String utteranceId) {TeachingPanel.postToUi(controller, utteranceId, "error", null);}

    @Override public final void onError(String utteranceId, int errorCode) {
        TeachingPanel.postToUi(controller, utteranceId, "error", errorCode);
    }
}
