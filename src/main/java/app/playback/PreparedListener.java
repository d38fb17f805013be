/*
 * Reacts to a MediaPlayer becoming ready, with kind choosing the target. 0 is the activity's
 * sentence player, 1 is the main video, and any other value is a TeachingPanel's phone speech.
 * Sentence and speech events act only when the prepared player is still the current one.
 */
package app.playback;

import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.evvizo.receiver.MainActivity;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final Object target;
    public final int kind;

    public PreparedListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                if (activity.sentencePlayer == mediaPlayer) {
                    activity.sentenceReady = true;
                    activity.startSentenceSeek();
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                mediaPlayer.setScreenOnWhilePlaying(true);
                int resumeFrom = activity.videoResumeMs;
                // A videoResumeMs of -1 means a fresh start. 0 counts as resumed but needs no
                // seek, so it is reset to -1 here. Above 0, a one-shot seek listener clears it
                // when the seek ends.
                boolean resumed = resumeFrom >= 0;
                if (resumeFrom > 0) {
                    mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(activity, 1));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MediaSeeker.seekTo(mediaPlayer, activity.videoResumeMs);
                    } else {
                        mediaPlayer.seekTo(activity.videoResumeMs);
                    }
                } else {
                    activity.videoResumeMs = -1;
                }
                activity.statusText.setText(resumed ? "已暂停" : "正在播放");
                activity.connectPanel.setVisibility(View.GONE);
                // Sentence audio is prepared only on a fresh start, not on resume.
                if (!resumed) {
                    activity.prepareSentenceAudio(activity.videoUri);
                    return;
                }
                return;
            }
            default:
                TeachingPanel panel = (TeachingPanel) this.target;
                if (panel.speechPlayer == mediaPlayer) {
                    // The failure timer is cancelled before start, so a start that throws is
                    // reported only through onPlaybackFailed.
                    panel.panelScroll.removeCallbacks(panel.failureTask);
                    try {
                        mediaPlayer.start();
                        panel.state = "speaking";
                        panel.applyHighlight(true);
                        Log.i("LumaMateTeaching", "Phone speech playing");
                        return;
                    } catch (RuntimeException e) {
                        panel.onPlaybackFailed();
                        return;
                    }
                }
                return;
        }
    }
}
