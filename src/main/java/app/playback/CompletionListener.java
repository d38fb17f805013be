/*
 * Handles the end of playback. Kind 0 finishes the activity's sentence when its current player was
 * audible. Kind 1 advances the local video playlist, and any other kind resets a TeachingPanel
 * whose speech player finished.
 */
package app.playback;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;

import com.evvizo.receiver.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final Object target;
    public final int kind;

    public CompletionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.target;
                if (mediaPlayer == activity.sentencePlayer && activity.sentenceAudible) {
                    activity.finishSentence(true);
                    return;
                }
                return;
            }
            case 1: {
                MainActivity activity = (MainActivity) this.target;
                int index = activity.videoIndex;
                ArrayList<File> files = activity.videoFiles;
                // For example, at index 1 of 3 files it opens files.get(2) and videoIndex becomes
                // 2; at index 2, or -1 for no playlist, the list is cleared instead.
                if (index >= 0 && index + 1 < files.size()) {
                    activity.stopAllAudio();
                    activity.openVideo(files.get(++activity.videoIndex));
                    return;
                }

                files.clear();
                activity.videoIndex = -1;
                activity.statusText.setText("播放完成");
                // In web mode with sentences loaded, audio keeps going and the connect panel stays
                // hidden; otherwise audio stops and the connect panel returns.
                if (activity.webMode && !activity.sentences.isEmpty()) {
                    activity.connectPanel.setVisibility(View.GONE);
                    return;
                }

                activity.stopAllAudio();
                activity.connectPanel.setVisibility(View.VISIBLE);
                return;
            }
            default:
                TeachingPanel panel = (TeachingPanel) this.target;
                if (panel.speechPlayer == mediaPlayer) {
                    panel.reset();
                    Log.i("LumaMateTeaching", "Phone speech completed");
                    return;
                }
                return;
        }
    }
}
