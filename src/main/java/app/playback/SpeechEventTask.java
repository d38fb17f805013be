/*
 * Applies one text-to-speech progress event to a TeachingPanel. Only events for the panel's
 * current utterance change its state, record the speak index on error, refresh highlighting (on
 * only while speaking) and are logged.
 */
package app.playback;

import android.util.Log;

public final class SpeechEventTask implements Runnable {
    public final TeachingPanel controller;
    public final String utteranceId;
    public final String event;
    public final Integer errorCode;

    public SpeechEventTask(TeachingPanel controller, String utteranceId, String event, Integer errorCode) {
        this.controller = controller;
        this.utteranceId = utteranceId;
        this.event = event;
        this.errorCode = errorCode;
    }

    @Override public final void run() {
        if (utteranceId == null) return;
        // Ignore callbacks from utterances other than the current one
        if (!utteranceId.equals(controller.utteranceId)) return;
        if ("error".equals(event)) {
            controller.state = event;
            // failedRequest keeps the readingRequest that was active when the error happened.
            controller.failedRequest = controller.readingRequest;
        } else controller.state = event;
        controller.applyHighlight("speaking".equals(event));
        // onDone arrives as idle, so it is logged as completed.
        String result = "idle".equals(event) ? "completed" : event;
        Log.println("error".equals(event) ? Log.WARN : Log.INFO, "LumaMateTeaching", "Speech callback event=" + result + (errorCode == null ? "" : " errorCode=" + errorCode));
    }
}
