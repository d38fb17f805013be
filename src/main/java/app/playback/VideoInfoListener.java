/*
 * When its own VideoView is still the controller's active view and reports its first rendered
 * frame, cancels the load timeout, sets the state to playing and hides the status text. Events
 * from a replaced view are ignored.
 */
package app.playback;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

public final class VideoInfoListener implements MediaPlayer.OnInfoListener {
    public final TeachingVideoController owner;
    public final VideoView video;

    public VideoInfoListener(TeachingVideoController owner, VideoView video) {this.owner = owner;this.video = video;}

    @Override public final boolean onInfo(MediaPlayer player, int what, int extra) {
        if (video == owner.videoView && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            owner.handler.removeCallbacks(owner.timeoutTask);
            owner.state = "playing";
            owner.statusView.setVisibility(View.GONE);
            Log.i("LumaMateTeaching", "Teaching clip rendered first frame");
        }
        // Returning false marks the info event as not handled.
        return false;
    }
}
