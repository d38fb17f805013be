/*
 * Reacts when a MediaPlayer finishes, but only if that player is the activity's current page-audio
 * player. With narration sync on, it first turns to the page whose start time covers the audio's
 * full length. It then stops the picture audio and resets the status text, and completions from
 * any other player are ignored.
 */
package app.playback;

import android.media.MediaPlayer;

import com.evvizo.receiver.MainActivity;

public final class NarrationCompletionListener implements MediaPlayer.OnCompletionListener {
    public final MainActivity activity;
    public final boolean syncNarration;

    public NarrationCompletionListener(MainActivity activity, boolean syncToNarration) {
        this.activity = activity;
        this.syncNarration = syncToNarration;
    }

    @Override
    public final void onCompletion(MediaPlayer completedPlayer) {
        if (completedPlayer == activity.pageAudioPlayer) {
            if (this.syncNarration) {
                // Using the duration as the time picks the last page that starts at or before the
                // end, so the final narrated page is on screen when audio stops.
                int finalPage = activity.pictureBook.pageForTime(completedPlayer.getDuration());
                if (finalPage != activity.pageIndex) {
                    activity.showPage(finalPage, true);
                }
            }
            activity.stopPictureAudio();
            activity.statusText.setText("正在共读绘本");
        }
    }
}
