/*
 * Covers the story panel. A story arrives through /api/story or /api/analysis, fills the title,
 * summary and timeline rows, tracks the playback position with highlight and progress bars, and
 * replays when a row is clicked. The story is saved as a "<video>.story.txt" sidecar beside the
 * video, reloaded when that video plays again, and found for copies with the same bytes.
 * JSON_STORY and its sentences are shared with SentenceTest and TeachingTest.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.evvizo.receiver.tv.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class StoryTest extends ReceiverTestBase {
    /**
     * The chapters are listed evening first. The panel shows the morning chapter as row 0, so the
     * rows run 0, 2000, 6000, 15000, 20000 in start order. The separate sentences list gives the
     * 2000 and 6000 sentences durations of 2000 and 3000.
     */
    static final String JSON_STORY = "{\"title\":\"小熊的一天\",\"summary\":\"小熊从早到晚的一天。\",\"chapters\":["
            + "{\"title\":\"晚上\",\"startMs\":15000,\"points\":[{\"english\":\"Good night\",\"chinese\":\"晚安\",\"startMs\":20000}]},"
            + "{\"title\":\"早上\",\"startMs\":0,\"points\":[{\"english\":\"Good morning\",\"chinese\":\"早上好\",\"startMs\":2000},"
            + "{\"english\":\"Time for breakfast\",\"startMs\":6000}]}],"
            + "\"sentences\":[{\"english\":\"Good morning\",\"chinese\":\"早上好\",\"startMs\":2000,\"durationMs\":2000},"
            + "{\"english\":\"Time for breakfast\",\"chinese\":\"该吃早饭了\",\"startMs\":6000,\"durationMs\":3000},"
            + "{\"english\":\"Good night\",\"chinese\":\"晚安\",\"startMs\":20000}]}";
    /**
     * Line form mixing three separators: ASCII "|", full-width "｜" and full-width parentheses. The
     * untranslated timed line "[0:00] 清晨起床" becomes the first chapter title.
     */
    static final String LINE_STORY = "故事概述\n小熊和妈妈一起度过了快乐的一天，这是一段用来练习日常问候的英语小故事，适合一到三年级的小朋友跟读和模仿。\n"
            + "亮点\n[0:00] 清晨起床\n[0:02] Good morning | 早上好\n[0:06] Time for breakfast（该吃早饭了）\n"
            + "[0:15] 夜晚\n[0:20] Good night ｜ 晚安\n关键英语\n[0:25] sleep tight | 睡个好觉\n";

    private String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void postedStoryFillsThePanelAndIsServedBack() throws Exception {
        start();
        assertEquals(404, call("GET", "/api/story", null).status);
        upload("t", "bear.mp4", "video");
        // The body is padded with whitespace; it is stored and served back trimmed, identical to
        // JSON_STORY.
        assertEquals(200, call("POST", "/api/story", " " + JSON_STORY + "\n").status);
        idle(20);
        assertEquals(JSON_STORY, call("GET", "/api/story", null).body);
        assertEquals(View.VISIBLE, activity.storyPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.storyColumn.getVisibility());
        assertEquals(View.GONE, activity.connectPanel.getVisibility());
        assertEquals("小熊的一天", text(activity.storyTitle));
        assertEquals("小熊从早到晚的一天。", text(activity.storySummary));
        // Two chapter groups hold five rows. Point rows read "mm:ss", two spaces, then the
        // English, with the Chinese on a second line when present.
        assertEquals(2, activity.storyTimeline.getChildCount());
        assertEquals(5, activity.chapterRows.size());
        assertEquals("早上", text(activity.chapterTitleViews.get(0)));
        assertEquals("00:06  Time for breakfast", text(activity.chapterTitleViews.get(2)));
        assertEquals("00:20  Good night\n晚安", text(activity.chapterTitleViews.get(4)));
        assertEquals(View.VISIBLE, activity.sentenceDock.getVisibility());
        assertEquals(JSON_STORY, new String(Files.readAllBytes(
                new File(activity.httpServer.mediaDir, "t/bear.mp4.story.txt").toPath()), StandardCharsets.UTF_8));

        // Text with no timed lines is still accepted. The panel falls back to showing the raw text
        // under a default title, with no rows.
        call("POST", "/api/story", "亮点\nno timed lines here");
        idle(20);
        assertEquals("故事解析", text(activity.storyTitle));
        assertEquals(View.VISIBLE, activity.storyText.getVisibility());
        assertEquals("亮点\nno timed lines here", text(activity.storyText));
        assertEquals(0, activity.chapterRows.size());
    }

    @Test
    public void timelineHighlightAndProgressFollowThePositionAndRowsReplay() throws Exception {
        start();
        upload("t", "bear.mp4", "video");
        call("POST", "/api/story", JSON_STORY);
        call("POST", "/api/control?action=pause", null);
        call("POST", "/api/control?action=seek&value=7000", null);
        // Paused at 7000, the 600 ms idle lets the highlight refresh. The first chapter spans 0 to
        // 15000, so its bar reads 7000 * 1000 / 15000 = 466 after truncation. Row 2, the 6000
        // point, is focused and accented, and the earlier point is muted.
        idle(600);
        assertEquals(2, activity.focusedChapterRow);
        assertEquals(0, activity.activeChapterIndex);
        assertEquals(466, activity.chapterProgressBars.get(0).getProgress());
        assertEquals(0, activity.chapterProgressBars.get(1).getProgress());
        assertEquals("Time for breakfast", text(activity.sentenceEnglish));
        assertEquals("该吃早饭了", text(activity.sentenceChinese));
        assertEquals("00:06", text(activity.sentenceTime));
        int accent = activity.getResources().getColor(R.color.sap_mobile_accent_pressed);
        assertEquals(accent, activity.chapterTitleViews.get(2).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.sap_ink_muted),
                activity.chapterTitleViews.get(1).getCurrentTextColor());

        // Clicking the 20000 row seeks there and plays. After 600 ms the chapter row at index 3 is
        // active, the first bar is full at 1000, and the second is past a third.
        activity.chapterRows.get(4).performClick();
        assertTrue(activity.videoView.isPlaying());
        assertEquals("正在重播 00:20", text(activity.statusText));
        idle(600);
        assertEquals(4, activity.focusedChapterRow);
        assertEquals(3, activity.activeChapterIndex);
        assertEquals(1000, activity.chapterProgressBars.get(0).getProgress());
        assertTrue(activity.chapterProgressBars.get(1).getProgress() > 333);
        assertEquals(accent, activity.chapterTitleViews.get(3).getCurrentTextColor());
        assertEquals(activity.getResources().getColor(R.color.sap_ink),
                activity.chapterTitleViews.get(0).getCurrentTextColor());

        // A chapter row replays from its own start, here 0.
        activity.chapterRows.get(0).performClick();
        assertEquals(0, activity.videoView.getCurrentPosition());
        assertEquals("正在重播 00:00", text(activity.statusText));
    }

    @Test
    public void analysisBecomesTheVideosSidecarAndFollowsItAndItsCopies() throws Exception {
        start();
        upload("stories", "Bear.mp4", "same video bytes");
        upload("stories", "other.mp4", "another video");
        // /api/analysis needs X-Topic and X-Filename to name an existing video: none.mp4 gets 404.
        // A request with neither filename nor body gets 413.
        assertEquals(404, call("POST", "/api/analysis", LINE_STORY, "X-Topic: stories", "X-Filename: none.mp4").status);
        assertEquals(413, send("POST /api/analysis?pin=" + activity.pairingPin + " HTTP/1.1\r\nX-Topic: stories", null).status);
        // The trailing newline is trimmed before the sidecar is written, and the story is shown at
        // once.
        assertEquals(200, call("POST", "/api/analysis", LINE_STORY + "\n", "X-Topic: stories", "X-Filename: Bear.mp4").status);
        idle(20);
        assertEquals(LINE_STORY.trim(), new String(Files.readAllBytes(
                new File(activity.httpServer.mediaDir, "stories/Bear.mp4.story.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals("清晨起床", text(activity.chapterTitleViews.get(0)));
        assertEquals(LINE_STORY.trim(), call("GET", "/api/story", null).body);

        // Playing a video with no sidecar hides the panel; playing Bear.mp4 again reloads its
        // story.
        call("POST", "/api/play?topic=stories&file=other.mp4", null);
        idle(20);
        assertEquals(View.GONE, activity.storyPanel.getVisibility());
        call("POST", "/api/play?topic=stories&file=Bear.mp4", null);
        idle(20);
        assertEquals(View.VISIBLE, activity.storyPanel.getVisibility());
        assertEquals("清晨起床", text(activity.chapterTitleViews.get(0)));

        // Title lookup ignores case and a " (2)" suffix. An unknown title matches by size instead:
        // "same video bytes" is 16 bytes, while the 13-byte other.mp4 has no story.
        assertEquals(LINE_STORY.trim(), call("GET", "/api/library-story?title=bear%20(2).MP4", null).body);
        assertEquals(LINE_STORY.trim(), call("GET", "/api/library-story?title=unknown&size=16", null).body);
        assertEquals(404, call("GET", "/api/library-story?title=unknown&size=13", null).status);
        assertEquals(404, call("GET", "/api/library-story?title=other.mp4", null).status);

        // Uploading the same bytes to another topic copies the sidecar and shows the story. The
        // lookup also accepts the title "copy", without its extension.
        upload("copies", "copy.mp4", "same video bytes");
        assertEquals(View.VISIBLE, activity.storyPanel.getVisibility());
        assertEquals("清晨起床", text(activity.chapterTitleViews.get(0)));
        assertTrue(new File(activity.httpServer.mediaDir, "copies/copy.mp4.story.txt").exists());
        assertEquals(LINE_STORY.trim(), call("GET", "/api/library-story?title=copy", null).body);
    }
}
