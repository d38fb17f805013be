/*
 * Applies content from the phone to the activity. Kind 0 shows story JSON, kind 1 switches to web
 * playback of the URL in text, and any other kind shows story JSON and also saves it beside the
 * current local video. Both story paths set httpServer.storyJson to the trimmed text, then mark
 * the story available, show it and hide the connect panel.
 */
package app.playback;

import android.util.Log;
import android.view.View;

import com.evvizo.receiver.MainActivity;

import java.io.File;
import java.io.IOException;

public final class ContentUpdateRunnable implements Runnable {
    public final MainActivity activity;
    public final String text;
    public final int kind;

    public ContentUpdateRunnable(MainActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                String json = this.text;
                if (json != null) {
                    if (!json.trim().isEmpty()) {
                        String trimmed = json.trim();
                        // The server copy is updated before showStory, so it matches what the
                        // screen shows.
                        activity.httpServer.storyJson = trimmed;
                        activity.showStory(trimmed);
                        activity.storyAvailable = true;
                        activity.setStoryVisible(true);
                        activity.connectPanel.setVisibility(View.GONE);
                        return;
                    }
                }
                // Null or blank JSON ends here: an earlier story stays shown, and the story area
                // is hidden only when none has been available.
                if (!activity.storyAvailable) {
                    activity.setStoryVisible(false);
                    return;
                }
                return;
            case 1:
                // Web mode first tears down every local source (picture book, sentence audio,
                // session and video playlist), with index -1 meaning no playlist, so nothing local
                // keeps playing under the page.
                activity.webMode = true;
                activity.resetPictureBook();
                activity.releaseSentenceAudio();
                activity.resetSession();
                activity.videoUri = null;
                activity.videoFile = null;
                activity.videoFiles.clear();
                activity.videoIndex = -1;
                activity.videoView.stopPlayback();
                activity.videoView.setVisibility(View.GONE);
                activity.webView.setVisibility(View.VISIBLE);
                // The story panel keeps its state: shown only if a story is already available.
                activity.setStoryVisible(activity.storyAvailable);
                activity.statusText.setText("正在打开网页视频…");
                activity.connectPanel.setVisibility(View.GONE);
                activity.webView.loadUrl(this.text);
                return;
            default:
                String story = this.text;
                // Unlike kind 0, blank input changes nothing here, not even the story area's
                // visibility.
                if (story != null && !story.trim().isEmpty()) {
                    String trimmed = story.trim();
                    File file = activity.videoFile;
                    // The sidecar is written only while a local video file is open; a write
                    // failure is logged and the story is still shown.
                    if (file != null) {
                        try {
                            CastServer.writeStory(file, trimmed);
                        } catch (IOException error) {
                            Log.w("EvviZoReceiver", "Could not persist story sidecar", error);
                        }
                    }
                    activity.httpServer.storyJson = trimmed;
                    activity.showStory(trimmed);
                    activity.storyAvailable = true;
                    activity.setStoryVisible(true);
                    activity.connectPanel.setVisibility(View.GONE);
                    Log.i("EvviZoReceiver", "Story panel shown");
                    return;
                }
                return;
        }
    }
}
