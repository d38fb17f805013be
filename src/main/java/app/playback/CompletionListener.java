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

    public CompletionListener(Object o, int i) {
        this.kind = i;
        this.target = o;
    }

    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer mediaPlayer) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                if (mediaPlayer == activity.sentencePlayer && activity.sentenceAudible) {
                    activity.finishSentence(true);
                    return;
                }
                return;
            case 1:
                MainActivity activity2 = (MainActivity) this.target;
                int index = activity2.videoIndex;
                ArrayList<File> files = activity2.videoFiles;
                // For example, at index 1 of 3 files it opens files.get(2) and videoIndex becomes
                // 2; at index 2, or -1 for no playlist, the list is cleared instead.
                if (index >= 0 && index + 1 < files.size()) {
                    activity2.stopAllAudio();
                    activity2.openVideo(files.get(++activity2.videoIndex));
                    return;
                }

                files.clear();
                activity2.videoIndex = -1;
                activity2.statusText.setText("播放完成");
                // In web mode with sentences loaded, audio keeps going and the connect panel stays
                // hidden; otherwise audio stops and the connect panel returns.
                if (activity2.webMode && !activity2.sentences.isEmpty()) {
                    activity2.connectPanel.setVisibility(8);
                    return;
                }

                activity2.stopAllAudio();
                activity2.connectPanel.setVisibility(View.VISIBLE);
                return;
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
