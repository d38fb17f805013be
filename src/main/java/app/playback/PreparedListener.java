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

    public PreparedListener(Object o, int i) {
        this.kind = i;
        this.target = o;
    }

    @Override // android.media.MediaPlayer.OnPreparedListener
    public final void onPrepared(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                if (activity.sentencePlayer == mediaPlayer) {
                    activity.sentenceReady = true;
                    activity.startSentenceSeek();
                    return;
                }
                return;
            case 1:
                MainActivity activity2 = (MainActivity) this.target;
                activity2.getClass();
                mediaPlayer.setScreenOnWhilePlaying(true);
                int resumeFrom = activity2.videoResumeIndex;
                // A videoResumeIndex of -1 means a fresh start. 0 counts as resumed but needs no
                // seek, so it is reset to -1 here. Above 0, a one-shot seek listener clears it
                // when the seek ends.
                boolean resumed = resumeFrom >= 0;
                if (resumeFrom > 0) {
                    mediaPlayer.setOnSeekCompleteListener(new SeekCompleteListener(activity2, 1));
                    if (Build.VERSION.SDK_INT >= 26) {
                        MediaSeeker.seekTo(mediaPlayer, activity2.videoResumeIndex);
                    } else {
                        mediaPlayer.seekTo(activity2.videoResumeIndex);
                    }
                } else {
                    activity2.videoResumeIndex = -1;
                }
                activity2.statusText.setText(resumed ? "已暂停" : "正在播放");
                activity2.connectPanel.setVisibility(View.GONE);
                // Sentence audio is prepared only on a fresh start, not on resume.
                if (!resumed) {
                    activity2.prepareSentenceAudio(activity2.videoUri);
                    return;
                }
                return;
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
