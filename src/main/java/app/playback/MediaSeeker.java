/*
 * Seeks a MediaPlayer to the given millisecond time with SEEK_CLOSEST, which goes to the nearest
 * frame rather than a sync frame.
 */
package app.playback;

import android.media.MediaPlayer;

public abstract class MediaSeeker {
    public static void seekTo(MediaPlayer player, long timeMs) {
        player.seekTo(timeMs, MediaPlayer.SEEK_CLOSEST);
    }
}
