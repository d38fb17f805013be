/*
 * For errors from its own VideoView while that view is still current, logs the what/extra codes
 * and switches the controller to the error message; showStatus also stops and removes the view.
 */
package app.playback;

import android.media.MediaPlayer;
import android.util.Log;
import android.widget.VideoView;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final TeachingVideoController owner;
    public final VideoView video;

    public VideoErrorListener(TeachingVideoController owner, VideoView video) {this.owner = owner;this.video = video;}

    @Override public final boolean onError(MediaPlayer player, int what, int extra) {
        if (video == owner.videoView) {
            Log.w("LumaMateTeaching", "Teaching clip MediaPlayer error " + what + "/" + extra);
            owner.showStatus("error", "无法播放这段讲解\n用手机重试或返回教学");
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
