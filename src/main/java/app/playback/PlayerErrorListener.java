/*
 * Routes MediaPlayer failures to the object that owns the player, where kind decides how target is
 * cast and which recovery runs. Kinds 0 to 2 act on a MainActivity. Kind 0 hands a sentence
 * failure on together with the error codes. Kind 1 stops all audio, shows a message and brings
 * back the connect panel. Kind 2 reacts only if the failing player is still the current page
 * player. Any other kind treats target as a TeachingPanel. Every branch returns true, so
 * MediaPlayer treats the error as handled and does not go on to call its completion listener.
 */
package app.playback;

import android.media.MediaPlayer;
import android.view.View;

import com.evvizo.receiver.MainActivity;

public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final int kind;
    public final Object target;

    public PlayerErrorListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                activity.handleSentenceError(mp, new IllegalStateException(
                        "MediaPlayer " + what + "/" + extra));
                return true;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                // A negative resume time makes later snapshots in UiUpdateTask read position and
                // duration from the VideoView instead of the stored resume values.
                activity.videoResumeMs = -1;
                activity.stopAllAudio();
                activity.statusText.setText("无法播放：编码或文件可能不受电视支持");
                activity.connectPanel.setVisibility(View.VISIBLE);
                return true;
            }
            case 2: {
                MainActivity activity = (MainActivity) target;
                // A player that has already been replaced may still report an error, so only the
                // current page player may stop picture audio.
                if (mp == activity.pageAudioPlayer) {
                    activity.stopPictureAudio();
                    activity.statusText.setText("绘本音频暂时无法播放");
                }
                return true;
            }
            default: {
                TeachingPanel panel = (TeachingPanel) target;
                // Only failures from the panel's current speech player are reported, so errors
                // from replaced players are dropped.
                if (panel.speechPlayer == mp) panel.onPlaybackFailed();
                return true;
            }
        }
    }
}
