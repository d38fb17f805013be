/*
 * One timed English line with its translation, stored as given, with no trimming or null
 * replacement.
 */
package app.playback;

public final class ChapterPoint {
    public final String chinese;
    public final String english;
    public final long startMs;

    public ChapterPoint(long startMs, String english, String chinese) {
        this.startMs = startMs;
        this.english = english;
        this.chinese = chinese;
    }
}
