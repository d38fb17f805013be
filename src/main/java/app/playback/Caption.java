/*
 * One timed subtitle. A negative start or duration becomes 0, and both texts are trimmed, with
 * null turned into an empty string.
 */
package app.playback;

public final class Caption {
    public final String chinese;
    public final long durationMs;
    public final String english;
    public final long startMs;

    public Caption(long startMs, long durationMs, String english, String chinese) {
        this.startMs = Math.max(0L, startMs);
        this.durationMs = Math.max(0L, durationMs);
        this.english = english == null ? "" : english.trim();
        this.chinese = chinese == null ? "" : chinese.trim();
    }
}
