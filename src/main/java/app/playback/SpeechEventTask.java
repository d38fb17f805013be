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
        TeachingPanel current = controller;
        String id = utteranceId, value = event;
        Integer code = errorCode;
        if (id == null) return;
        // Ignore callbacks from utterances other than the current one
        if (!id.equals(current.utteranceId)) return;
        if ("error".equals(value)) {
            current.state = value;
            // failedRequest keeps the readingRequest that was active when the error happened.
            current.failedRequest = current.readingRequest;
        } else current.state = value;
        current.applyHighlight("speaking".equals(value));
        // onDone arrives as idle, so it is logged as completed.
        String result = "idle".equals(value) ? "completed" : value;
        Log.println("error".equals(value) ? Log.WARN : Log.INFO, "LumaMateTeaching", "Speech callback event=" + result + (code == null ? "" : " errorCode=" + code));
    }
}
