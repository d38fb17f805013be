/*
 * Unit tests for StoryAnalysis, run under Robolectric. parseText accepts either JSON, possibly
 * nested under "analysis" and using alternative key names, or timed line text; parseAnalysis takes
 * JSON only. The tests check which entries are kept, dropped, clamped or sorted. findCaptionIndex
 * is tested separately on a hand-built caption list.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import app.playback.Caption;
import app.playback.Chapter;
import app.playback.StoryAnalysis;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoryAnalysisTest {
    @Test
    public void jsonFormReadsNestedAnalysisAlternativeKeysAndCues() {
        // Chapters: "A" at -5 is clamped to 0, the untitled entry at 1 is dropped, and "C" gets
        // 12000 through start_cue 2 and the cues list. The rest are ordered by start as A, B, C.
        // The empty point and the caption whose text is "null" are dropped, and a negative
        // duration becomes 0.
        StoryAnalysis story = StoryAnalysis.parseText("{\"analysis\":{\"summary_zh\":\" 概述 \",\"timeline\":["
                + "{\"title\":\"B\",\"timestamp\":9000,\"bullet_points\":[{\"point\":\"Hi\",\"translation_zh\":\"嗨\",\"start_ms\":9500},{}]},"
                + "{\"section\":\"A\",\"startMs\":-5},{\"startMs\":1},{\"title\":\"C\",\"start_cue\":2}],\"cues\":[0,12000],"
                + "\"captions\":[{\"text\":\"Hi\",\"timestamp_ms\":9500,\"duration_ms\":-3},{\"caption\":\"null\"}]}}");
        assertEquals("概述", story.summary);
        assertEquals(3, story.chapters.size());
        assertEquals(12000, story.chapters.get(2).startMs);
        assertEquals("A", story.chapters.get(0).title);
        assertEquals(0, story.chapters.get(0).startMs);
        Chapter b = story.chapters.get(1);
        assertEquals(9000, b.startMs);
        assertEquals(1, b.points.size());
        assertEquals("嗨", b.points.get(0).chinese);
        assertEquals(9500, b.points.get(0).startMs);
        assertEquals(1, story.captions.size());
        assertEquals(0, story.captions.get(0).durationMs);
    }

    @Test
    public void timedLinesBuildChaptersPointsCaptionsAndSummary() {
        // The summary is the lines between the summary header and the next header. The highlights
        // header starts a chapter at its first timed line, 3000. The untimed line and the
        // upper-case line are skipped. "0:10 章节二" opens a second chapter, which gathers every
        // later point. Both full-width and ASCII parentheses split off the Chinese. [2:05] becomes
        // 125000 ms. Each of the five bracketed lines also gives a caption.
        StoryAnalysis story = StoryAnalysis.parseText("故事概述\n第一行\n第二行\n亮点\n[0:03] Hi there\n未计时的行\n"
                + "0:10 章节二\n[1:05] Apple（苹果）\n[1:06] Pear (梨)\n关键英语\n[2:00] go to bed\nSONG AIR PU END\n[2:05] 晚安");
        assertEquals("第一行\n第二行", story.summary);
        assertEquals(Arrays.asList("故事亮点", "章节二"), Arrays.asList(story.chapters.get(0).title, story.chapters.get(1).title));
        assertEquals(3_000, story.chapters.get(0).startMs);
        Chapter second = story.chapters.get(1);
        assertEquals(4, second.points.size());
        assertEquals("苹果", second.points.get(0).chinese);
        assertEquals("Pear", second.points.get(1).english);
        assertEquals("go to bed", second.points.get(2).english);
        assertEquals("晚安", second.points.get(3).english);
        assertEquals(125_000, second.points.get(3).startMs);
        assertEquals(5, story.captions.size());
        assertEquals(4_000, story.captions.get(0).durationMs);
    }

    @Test
    public void unreadableTextRethrowsTheJsonFailure() {
        // A header with no timed lines falls back to JSON and surfaces its JSONException.
        // parseAnalysis with no chapters also throws.
        assertThrows(JSONException.class, () -> StoryAnalysis.parseText("亮点\nonly untimed"));
        assertThrows(Exception.class, () -> StoryAnalysis.parseAnalysis("{\"chapters\":[]}"));
    }

    @Test
    public void captionIndexIsTheLastStartNotAfterTheTime() {
        // Starts at 0, 4000 and 8000: 5000 maps to index 1, exactly 8000 to index 2. A time before
        // the first start, or an empty list, gives -1.
        ArrayList<Caption> captions = new ArrayList<>(Arrays.asList(
                new Caption(0, 0, "a", ""), new Caption(4000, 0, "b", ""), new Caption(8000, 0, "c", "")));
        assertEquals(-1, StoryAnalysis.findCaptionIndex(new ArrayList<>(), 10));
        assertEquals(1, StoryAnalysis.findCaptionIndex(captions, 5000));
        assertEquals(2, StoryAnalysis.findCaptionIndex(captions, 8000));
        assertEquals(-1, StoryAnalysis.findCaptionIndex(new ArrayList<>(captions.subList(1, 3)), 3999));
    }
}
