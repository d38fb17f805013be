/*
 * Immutable view of what the receiver is playing, built on the UI thread or from the page's
 * video-state script and read by CastServer for GET /api/status.
 */
package app.playback;

public final class PlaybackSnapshot {
    public final String playback;
    public final int positionMs;
    public final int durationMs;
    public final boolean hasStory;
    public final boolean storyVisible;
    public final boolean sentenceAudioPlaying;
    public final long selectedSentenceStartMs;
    public final String sentenceAudio;

    public PlaybackSnapshot(String playback, int positionMs, int durationMs, boolean hasStory,
            boolean storyVisible, boolean sentenceAudioPlaying, long selectedSentenceStartMs,
            String sentenceAudio) {
        this.playback = playback;
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        this.hasStory = hasStory;
        this.storyVisible = storyVisible;
        this.sentenceAudioPlaying = sentenceAudioPlaying;
        this.selectedSentenceStartMs = selectedSentenceStartMs;
        this.sentenceAudio = sentenceAudio;
    }
}
