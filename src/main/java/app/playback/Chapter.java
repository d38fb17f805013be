/*
 * Chapter with a start time and title; points keeps the caller's list, so points added to it later
 * belong to the chapter.
 */
package app.playback;

import java.util.ArrayList;

public final class Chapter {
    public final ArrayList<ChapterPoint> points;
    public final long startMs;
    public final String title;

    public Chapter(long startMs, String title, ArrayList<ChapterPoint> points) {
        this.startMs = startMs;
        this.title = title;
        this.points = points;
    }
}
