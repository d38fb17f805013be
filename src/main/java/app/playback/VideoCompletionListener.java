/*
 * When playback of its VideoView ends and that view is still the controller's current one, stops
 * the video and shows the ended message through showStatus.
 */
package app.playback;

import android.media.MediaPlayer;
import android.widget.VideoView;

public final class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
    public final TeachingVideoController owner;
    public final VideoView video;

    public VideoCompletionListener(TeachingVideoController owner, VideoView video) {this.owner = owner;this.video = video;}

    @Override public final void onCompletion(MediaPlayer player) {
        if (video == owner.videoView) owner.showStatus("ended", "讲解已播完\n用手机重播或返回教学");
    }
}
