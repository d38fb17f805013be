/*
 * Handles seek completion. Kind 0 continues a muted sentence seek on the current sentence player.
 * Any other kind ends a video resume seek by detaching itself and clearing videoResumeMs, so
 * that seek happens once.
 */
package app.playback;

import android.media.MediaPlayer;

import com.evvizo.receiver.MainActivity;

public final class SeekCompleteListener implements MediaPlayer.OnSeekCompleteListener {
    public final MainActivity activity;
    public final int kind;

    public SeekCompleteListener(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override // android.media.MediaPlayer.OnSeekCompleteListener
    public final void onSeekComplete(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                // Only a seek that muted the current player is finished; the flag is cleared first
                // so a repeated event does nothing.
                if (activity.sentencePlayer == mediaPlayer && activity.sentenceMuted) {
                    activity.sentenceMuted = false;
                    if (activity.sentencePlaying) {
                        // If the seek token moved on since this seek was saved, a newer target
                        // exists and the seek restarts instead of playing.
                        if (activity.seekStartToken != activity.sentenceSeekToken) {
                            activity.startSentenceSeek();
                            return;
                        }

                        try {
                            mediaPlayer.start();
                            activity.monitorSentence(mediaPlayer, activity.sentenceSeekToken);
                            return;
                        } catch (IllegalStateException error) {
                            activity.handleSentenceError(mediaPlayer, error);
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                mediaPlayer.setOnSeekCompleteListener(null);
                activity.videoResumeMs = -1;
                return;
        }
    }
}
