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

    public ContentUpdateRunnable(MainActivity mainActivity, String str, int i) {
        this.kind = i;
        this.activity = mainActivity;
        this.text = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String trimmed;
        String trimmed2;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                String json = this.text;
                if (json != null) {
                    mainActivity.getClass();
                    if (!json.trim().isEmpty()) {
                        String trimmed3 = json.trim();
                        CastServer server = mainActivity.httpServer;
                        if (trimmed3 == null) {
                            trimmed2 = "";
                        } else {
                            server.getClass();
                            trimmed2 = trimmed3.trim();
                        }
                        // The server copy is updated before showStory, so it matches what the
                        // screen shows.
                        server.storyJson = trimmed2;
                        mainActivity.showStory(trimmed3);
                        mainActivity.storyAvailable = true;
                        mainActivity.setStoryVisible(true);
                        mainActivity.connectPanel.setVisibility(8);
                        return;
                    }
                }
                // Null or blank JSON ends here: an earlier story stays shown, and the story area
                // is hidden only when none has been available.
                if (!mainActivity.storyAvailable) {
                    mainActivity.setStoryVisible(false);
                    return;
                }
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                // Web mode first tears down every local source (picture book, sentence audio,
                // session and video playlist), with index -1 meaning no playlist, so nothing local
                // keeps playing under the page.
                mainActivity2.webMode = true;
                mainActivity2.resetPictureBook();
                mainActivity2.releaseSentenceAudio();
                mainActivity2.resetSession();
                mainActivity2.videoUri = null;
                mainActivity2.videoFile = null;
                mainActivity2.videoFiles.clear();
                mainActivity2.videoIndex = -1;
                mainActivity2.videoView.stopPlayback();
                mainActivity2.videoView.setVisibility(View.GONE);
                mainActivity2.webView.setVisibility(View.VISIBLE);
                // The story panel keeps its state: shown only if a story is already available.
                mainActivity2.setStoryVisible(mainActivity2.storyAvailable);
                mainActivity2.statusText.setText("正在打开网页视频…");
                mainActivity2.connectPanel.setVisibility(View.GONE);
                mainActivity2.webView.loadUrl(this.text);
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                mainActivity3.getClass();
                String json2 = this.text;
                // Unlike kind 0, blank input changes nothing here, not even the story area's
                // visibility.
                if (json2 != null && !json2.trim().isEmpty()) {
                    String trimmed4 = json2.trim();
                    File file = mainActivity3.videoFile;
                    // The sidecar is written only while a local video file is open; a write
                    // failure is logged and the story is still shown.
                    if (file != null) {
                        try {
                            CastServer.writeStory(file, trimmed4);
                        } catch (IOException error) {
                            Log.w("EvviZoReceiver", "Could not persist story sidecar", error);
                        }
                    }
                    CastServer server2 = mainActivity3.httpServer;
                    if (trimmed4 == null) {
                        trimmed = "";
                    } else {
                        server2.getClass();
                        trimmed = trimmed4.trim();
                    }
                    server2.storyJson = trimmed;
                    mainActivity3.showStory(trimmed4);
                    mainActivity3.storyAvailable = true;
                    mainActivity3.setStoryVisible(true);
                    mainActivity3.connectPanel.setVisibility(8);
                    Log.i("EvviZoReceiver", "Story panel shown");
                    return;
                }
                return;
        }
    }
}
