/*
 * Immutable data for one picture-book page. Null image or text becomes an empty string, while
 * audioUrl is stored as given; startMs is -1 when the page has no narration time.
 */
package app.playback;

public final class StoryPage {
    public final int startMs;
    public final String audioUrl;
    public final String chineseText;
    public final String englishText;
    public final String imageUrl;

    public StoryPage(String imageUrl, String audioUrl, String english, String chinese, int startMs) {
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.audioUrl = audioUrl;
        this.englishText = english == null ? "" : english;
        this.chineseText = chinese == null ? "" : chinese;
        this.startMs = startMs;
    }
}
