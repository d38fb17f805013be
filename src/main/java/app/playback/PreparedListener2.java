/*
 * Starts page audio once it is prepared, but only if the player is still the activity's current
 * page player. With resume set, it first returns to page 0 when another page is showing, and after
 * starting it posts stopTask to the main handler. It then shows a status message.
 */
package app.playback;

import android.media.MediaPlayer;

import com.evvizo.receiver.MainActivity;

public final class PreparedListener2 implements MediaPlayer.OnPreparedListener {
    public final MainActivity activity;
    public final boolean resume;

    public PreparedListener2(MainActivity activity, boolean resume) {
        this.activity = activity;
        this.resume = resume;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A player replaced while it was preparing must not start, or two page sounds could
        // overlap.
        if (mp != activity.pageAudioPlayer) return;
        if (resume && activity.pageIndex != 0) activity.showPage(0, true);
        mp.start();
        if (resume) activity.mainHandler.post(activity.stopTask);
        activity.statusText.setText("正在播放绘本音频");
    }
}
