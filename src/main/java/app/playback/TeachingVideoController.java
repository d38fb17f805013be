/*
 * Runs a teaching video inside a dialog. loadVideo adds a new VideoView to container, attaches
 * listeners tied to that view and starts a 12-second timeout; stopVideo takes the view down again.
 * Each listener compares its view with videoView, so callbacks from a replaced view do nothing.
 * state moves through idle, loading, playing, ended and error. container, statusView and videoUrl
 * must be set before loadVideo, and dismiss clears them.
 */
package app.playback;

import android.app.Dialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvizo.receiver.MainActivity;

public final class TeachingVideoController {
    public final MainActivity activity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted in loadVideo and removed on the first frame, on stopVideo or on dismiss.
     */
    public final DispatchRunnable timeoutTask = new DispatchRunnable(this, 2);
    public Dialog dialog;
    public FrameLayout container;
    public TextView statusView;
    public VideoView videoView;
    public String clipId;
    public String videoUrl;
    /**
     * volatile makes writes to state visible to other threads.
     */
    public volatile String state = "idle";

    public TeachingVideoController(MainActivity activity) {this.activity = activity;}

    public final boolean isShowing() {return dialog != null;}

    public final void dismiss() {
        if (!isShowing()) return;
        // Runs before container is cleared, because stopVideo removes the view from container.
        stopVideo();
        dialog.dismiss();
        dialog = null;
        container = null;
        statusView = null;
        clipId = null;
        videoUrl = null;
        state = "idle";
    }

    public final void showStatus(String state, String text) {
        stopVideo();
        this.state = state;
        statusView.setText(text);
        statusView.setVisibility(View.VISIBLE);
    }

    public final void loadVideo() {
        stopVideo();
        state = "loading";
        statusView.setText("正在加载讲解视频…");
        statusView.setVisibility(View.VISIBLE);
        VideoView view = new VideoView(activity);
        videoView = view;
        container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The new VideoView is added last, so it would cover the status text without this call.
        statusView.bringToFront();
        view.setOnInfoListener(new VideoInfoListener(this, view));
        view.setOnCompletionListener(new VideoCompletionListener(this, view));
        view.setOnErrorListener(new VideoErrorListener(this, view));
        // The timeout is posted before the URI is set, so a stall while preparing is also covered.
        handler.postDelayed(timeoutTask, 12000L);
        view.setVideoURI(Uri.parse(videoUrl));
        // Starts only if videoView still refers to this view, so a view replaced or stopped in the
        // meantime is never started.
        if (view == videoView) view.start();
    }

    public final void stopVideo() {
        handler.removeCallbacks(timeoutTask);
        if (videoView == null) return;
        VideoView active = videoView;
        // Cleared before stopPlayback, so late callbacks from this view fail their identity
        // checks.
        videoView = null;
        active.stopPlayback();
        container.removeView(active);
    }
}
