/*
 * Covers sentence listening: one sentence's time range plays through a separate sentencePlayer
 * while the main video stays paused. startWithStory posts StoryTest.JSON_STORY, whose sentences
 * start at 2000, 6000 and 20000 ms, and then pauses the video. The tests drive listening through
 * the listenSentence and playAudioRange control actions and through direct calls to playSentence
 * and seekSentence. They then read the activity's sentence fields, playback state and status text.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SentenceTest extends ReceiverTestBase {
    private void startWithStory() throws Exception {
        start();
        upload("t", "bear.mp4", "video");
        call("POST", "/api/story", StoryTest.JSON_STORY);
        call("POST", "/api/control?action=pause", null);
        idle(20);
    }

    private String status() {
        return activity.statusText.getText().toString();
    }

    @Test
    public void listenSentencePlaysTheRangeMutedSeekFirstAndFinishes() throws Exception {
        startWithStory();
        // value=0 picks the first sentence: start 2000 plus durationMs 2000 gives the end of 4000.
        call("POST", "/api/control?action=listenSentence&value=0", null);
        idle(10);
        ShadowMediaPlayer player = shadowOf(activity.sentencePlayer);
        assertTrue(activity.sentencePlaying);
        assertEquals(2000, activity.sentenceStartMs);
        assertEquals(4000, activity.sentenceEndMs);
        String state = call("GET", "/api/status", null).body;
        assertTrue(state, state.contains("\"sentenceAudioPlaying\":true,\"selectedSentenceStartMs\":2000"));
        // After 100 ms the sentence player is at full volume, while the video is still paused.
        idle(100);
        assertEquals("正在听本句", status());
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertEquals("playing", activity.playbackState);
        assertFalse(activity.videoView.isPlaying());
        // Another 2000 ms carries playback past the 4000 ms end, so the sentence is reported
        // finished and sentencePlaying clears.
        idle(2000);
        assertEquals("本句听完了", status());
        assertEquals("finished", activity.playbackState);
        assertFalse(activity.sentencePlaying);

        // The value steps from the current sentence. +1 moves to 6000–9000 (6000 + 3000), and a
        // further +1 reaches the third sentence. That sentence has no durationMs, yet its range
        // still ends at 23000.
        call("POST", "/api/control?action=listenSentence&value=1", null);
        idle(10);
        assertEquals(6000, activity.sentenceStartMs);
        assertEquals(9000, activity.sentenceEndMs);
        call("POST", "/api/control?action=listenSentence&value=1", null);
        idle(10);
        assertEquals(20_000, activity.sentenceStartMs);
        assertEquals(23_000, activity.sentenceEndMs);
        call("POST", "/api/control?action=listenSentence&value=-1", null);
        idle(10);
        assertEquals(6000, activity.sentenceStartMs);
        // The replay button plays the selected sentence again, so its start stays at 6000.
        activity.sentenceReplay.performClick();
        assertEquals(6000, activity.sentenceStartMs);
        assertEquals("Time for breakfast", activity.sentenceEnglish.getText().toString());

        // The requested end of 35000 comes back as 30000, so the range is cut short rather than
        // refused.
        call("POST", "/api/control?action=playAudioRange&value=28000&end=35000", null);
        idle(10);
        assertEquals(28_000, activity.sentenceStartMs);
        assertEquals(30_000, activity.sentenceEndMs);
        // Checked right after the call, before any idle: a newly started range is muted at volume
        // 0, unlike the full volume seen after 100 ms above.
        activity.playSentence(10_000, 11_000);
        assertEquals(0f, player.getLeftVolume(), 0f);
        assertTrue(activity.sentenceMuted);
    }

    @Test
    public void aSentenceThatNeverBecomesAudibleTimesOutAfterEightSeconds() throws Exception {
        startWithStory();
        // Releasing the player makes the next playSentence build a new one under this media info.
        // Its 60 s preparation delay keeps it from ever becoming ready.
        activity.releaseSentenceAudio();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ReceiverHost.MEDIA_MS, 60_000));
        activity.playSentence(2000, 4000);
        assertEquals("正在加载本句音频…", status());
        // At 7900 ms the sentence is still loading; by 8100 ms it has timed out, and the player is
        // released to null.
        idle(7900);
        assertEquals("loading", activity.playbackState);
        idle(200);
        assertEquals("本句音频加载超时", status());
        assertEquals("error", activity.playbackState);
        assertNull(activity.sentencePlayer);
    }

    @Test
    public void sentencesNeedContentAndARangeAndAreClippedToTheVideo() throws Exception {
        start();
        // With nothing uploaded there is nothing to play. After the upload, an empty range, a
        // range starting at 31000, and seekSentence with no story are all refused.
        activity.playSentence(1000, 2000);
        assertFalse(activity.sentencePlaying);
        upload("t", "bear.mp4", "video");
        idle(20);
        activity.playSentence(2000, 2000);
        assertFalse(activity.sentencePlaying);
        activity.playSentence(31_000, 40_000);
        assertFalse(activity.sentencePlaying);
        activity.seekSentence(1);
        assertFalse(activity.sentencePlaying);
    }
}
