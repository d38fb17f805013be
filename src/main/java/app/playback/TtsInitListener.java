/*
 * Forwards the TextToSpeech init status to the panel by posting a TimedRunnable to panelScroll, so
 * the status is handled on the UI thread.
 */
package app.playback;

import android.speech.tts.TextToSpeech;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TeachingPanel controller;

    public TtsInitListener(TeachingPanel controller) {this.controller = controller;}

    @Override public final void onInit(int status) {
        controller.panelScroll.post(new TimedRunnable(controller, status, 2));
    }
}
