/*
 * When an AudioTrack reaches its notification marker and that track is still the panel's current
 * audioTrack, resets the panel and logs the phoneme as completed. Callbacks from older tracks are
 * ignored, and periodic notifications do nothing.
 */
package app.playback;

import android.media.AudioTrack;
import android.util.Log;

public final class PhonemeMarkerListener implements AudioTrack.OnPlaybackPositionUpdateListener {
    public final TeachingPanel controller;
    public final String phoneme;

    public PhonemeMarkerListener(TeachingPanel controller, String phoneme) {
        this.controller = controller;
        this.phoneme = phoneme;
    }

    @Override public final void onMarkerReached(AudioTrack track) {
        if (controller.audioTrack != track) return;
        controller.reset();
        Log.i("LumaMateTeaching", "Phoneme completed " + phoneme);
    }

    @Override public final void onPeriodicNotification(AudioTrack track) {}
}
