/*
 * Runs one of two UI jobs on MainActivity. Mode 0 switches to streaming a video from a URL: it
 * enters web mode, clears the book, sentence audio, session and playlist, shows the VideoView in
 * place of the web view, sets a status message and starts playback. Any other mode builds a
 * PlaybackSnapshot for a thread waiting on the latch. When the web view is visible, it reads the
 * page's video element by script and StateScriptCallback fills the result and releases the latch.
 * Otherwise it reads the VideoView and activity fields directly.
 */
package app.playback;

import android.net.Uri;
import android.view.View;

import com.evvizo.receiver.MainActivity;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public final class UiUpdateTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Serializable payload;
    public final Object extra;

    public UiUpdateTask(MainActivity activity, Serializable payload, Object extra, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                String title = (String) payload;
                String urlText = (String) extra;
                activity.webMode = true;
                activity.resetPictureBook();
                activity.releaseSentenceAudio();
                activity.resetSession();
                activity.videoFiles.clear();
                activity.videoIndex = -1;
                activity.webView.stopLoading();
                activity.webView.setVisibility(View.GONE);
                activity.videoView.setVisibility(View.VISIBLE);
                activity.setStoryVisible(activity.storyAvailable);
                activity.connectPanel.setVisibility(View.GONE);
                // A null or empty title falls back to a generic label; otherwise the title follows
                // a colon.
                activity.statusText.setText("正在从手机读取"
                        + ((title == null || title.isEmpty()) ? "视频" : "：" + title));
                Uri uri = Uri.parse(urlText);
                // The URI becomes the recorded source and videoFile is cleared, so no stale local
                // file stays associated with this playback.
                activity.videoUri = uri;
                activity.videoFile = null;
                activity.videoView.setVideoURI(uri);
                activity.videoView.start(); return;
            }
            default: {
                // Read on the main thread before the asynchronous script runs, so the callback
                // reports the visibility from the moment of the request.
                boolean storyVisible = activity.storyPanel.getVisibility() == View.VISIBLE;
                AtomicReference<PlaybackSnapshot> result = (AtomicReference<PlaybackSnapshot>) payload;
                CountDownLatch latch = (CountDownLatch) extra;
                if (activity.webView.getVisibility() == View.VISIBLE) {
                    // The script returns an empty string when there is no video; otherwise it
                    // returns state, position in ms and duration in ms separated by bars, such as
                    // paused|65000|120000. Duration is 0 when it is not finite.
                    activity.webView.evaluateJavascript("(() => {const v=document.querySelector('video');if(!v)return '';const d=Number.isFinite(v.duration)?Math.round(v.duration*1000):0;return (v.paused?'paused':'playing')+'|'+Math.round((v.currentTime||0)*1000)+'|'+d})()",
                            new StateScriptCallback(activity, result, storyVisible, latch));
                } else {
                    // A non-negative videoResumeMs is reported as the position, with the stored
                    // videoDuration as the duration. For example, a resume time of 30000 reports
                    // 30000 even if the VideoView still sits at 0.
                    result.set(new PlaybackSnapshot(
                            activity.videoView.isPlaying() ? "playing" : "paused",
                            activity.videoResumeMs < 0 ? activity.videoView.getCurrentPosition()
                                    : activity.videoResumeMs,
                            activity.videoResumeMs >= 0 ? activity.videoDuration
                                    : activity.videoView.getDuration(),
                            activity.storyAvailable, storyVisible, activity.sentencePlaying,
                            activity.sentenceRequestMs, activity.playbackState));
                    latch.countDown();
                } return;
            }
        }
    }
}
