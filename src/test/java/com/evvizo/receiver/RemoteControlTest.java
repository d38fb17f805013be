/*
 * Exercises the receiver's remote-control paths: actions posted to /api/control, key presses sent
 * through ReceiverHost.press, and the story timeline rows that keys can focus and replay. Each
 * test starts the receiver, uploads a clip when playback is needed, then drives it and reads the
 * activity's views and player position directly. The helpers idle the main looper briefly after
 * each call, so the UI work posted by the server has run before anything is asserted.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;

import org.junit.Test;

public class RemoteControlTest extends ReceiverTestBase {
    /**
     * Line-form story with two timed lines. It is posted only after the first showStory, so that
     * showStory has nothing to show and the panel stays gone.
     */
    private static final String STORY = "亮点\n[0:05] Hello there | 你好\n[0:20] Good night | 晚安";
    /**
     * Two chapters holding three points give five timeline rows in this order: chapter at 0,
     * points at 2000 and 6000, chapter at 15000, point at 20000.
     */
    private static final String TIMELINE = "{\"chapters\":[{\"title\":\"早上\",\"startMs\":0,\"points\":["
            + "{\"english\":\"Good morning\",\"startMs\":2000},{\"english\":\"Breakfast\",\"startMs\":6000}]},"
            + "{\"title\":\"晚上\",\"startMs\":15000,\"points\":[{\"english\":\"Good night\",\"startMs\":20000}]}]}";

    /**
     * The short idle after the upload lets playback start before the test pauses or seeks.
     */
    private void startWithVideo() throws Exception {
        start();
        upload("t", "clip.mp4", "video");
        idle(50);
    }

    /**
     * The query is appended as is, so callers pass extra parameters after the action, as in
     * "seek&value=12000".
     */
    private void control(String query) throws Exception {
        assertEquals(200, call("POST", "/api/control?action=" + query, null).status);
        idle(10);
    }

    private int position() {
        return activity.videoView.getCurrentPosition();
    }

    @Test
    public void everyControlActionReachesThePlayer() throws Exception {
        startWithVideo();
        control("pause");
        assertFalse(activity.videoView.isPlaying());
        assertEquals("已暂停", activity.statusText.getText().toString());
        control("seek&value=12000");
        assertEquals(12_000, position());
        // seekBy is relative to the current position: 12000 - 5000 = 7000, and the next step of
        // 7000 - 9000 stops at 0 instead of going negative.
        control("seekBy&value=-5000");
        assertEquals(7_000, position());
        control("seekBy&value=-9000");
        assertEquals(0, position());
        control("play");
        assertTrue(activity.videoView.isPlaying());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume is pinned at 5 first, so one step up and one step back down both stay inside
        // the stream's range.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        control("volumeUp");
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        control("volumeDown");
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        control("showPairing");
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());

        control("showStory");
        assertEquals(View.GONE, activity.storyPanel.getVisibility());
        call("POST", "/api/story", STORY);
        idle(20);
        control("hideStory");
        assertEquals(View.GONE, activity.storyPanel.getVisibility());
        control("toggleStory");
        assertEquals(View.VISIBLE, activity.storyPanel.getVisibility());
        control("toggleStory");
        assertEquals(View.GONE, activity.storyPanel.getVisibility());
        control("showStory");
        assertEquals(View.VISIBLE, activity.storyPanel.getVisibility());

        // stop returns to the ready screen: pairing panel shown, video and story hidden, and the
        // story dropped, so fetching it gives 404.
        control("stop");
        assertEquals(activity.getString(com.evvizo.receiver.tv.R.string.ready), activity.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        assertEquals(View.GONE, activity.videoView.getVisibility());
        assertEquals(View.GONE, activity.storyPanel.getVisibility());
        assertEquals(404, call("GET", "/api/story", null).status);
    }

    @Test
    public void audioRangesNeedAnEndAfterTheStart() throws Exception {
        start();
        // A range whose end equals its start, and a replayRange with no end, are both refused with
        // 400; an end one second later is accepted.
        assertEquals(400, call("POST", "/api/control?action=playAudioRange&value=5000&end=5000", null).status);
        assertEquals(400, call("POST", "/api/control?action=replayRange&value=5000", null).status);
        assertEquals(200, call("POST", "/api/control?action=playAudioRange&value=5000&end=6000", null).status);
    }

    @Test
    public void remoteKeysDriveThePlayerTimelineAndPairingPanel() throws Exception {
        startWithVideo();
        ReceiverHost.press(activity, "MEDIA_PLAY_PAUSE");
        assertFalse(activity.videoView.isPlaying());
        control("seek&value=20000");
        // From 20000, DPAD_LEFT lands on 10000 and DPAD_RIGHT brings it back to 20000, so each
        // press moves 10 s here.
        ReceiverHost.press(activity, "DPAD_LEFT");
        assertEquals(10_000, position());
        ReceiverHost.press(activity, "DPAD_RIGHT");
        assertEquals(20_000, position());
        ReceiverHost.press(activity, "MEDIA_PLAY_PAUSE");
        assertTrue(activity.videoView.isPlaying());
        assertEquals(View.GONE, activity.connectPanel.getVisibility());
        // With no timeline focused, DPAD_CENTER toggles the pairing panel on and off.
        ReceiverHost.press(activity, "DPAD_CENTER");
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        ReceiverHost.press(activity, "DPAD_CENTER");
        assertEquals(View.GONE, activity.connectPanel.getVisibility());

        // Rows: 早上 00:00, 00:02, 00:06, 晚上 00:15, 00:20; the timeline fits without scrolling.
        call("POST", "/api/story", TIMELINE);
        // Pausing before the seek holds the position at 20000; the one-second idle lets the
        // highlight catch up and mark row 4, the point at 20000.
        control("pause");
        control("seek&value=20000");
        idle(1000);
        assertEquals(4, activity.focusedChapterRow);
        // RIGHT moves focus onto the highlighted row, UP reaches the chapter row at 15000, and
        // CENTER replays from that chapter's start and resumes playback.
        ReceiverHost.press(activity, "DPAD_RIGHT");
        assertTrue(activity.chapterRows.get(4).isFocused());
        ReceiverHost.press(activity, "DPAD_UP");
        assertTrue(activity.chapterRows.get(3).isFocused());
        ReceiverHost.press(activity, "DPAD_CENTER");
        assertEquals(15_000, position());
        assertTrue(activity.videoView.isPlaying());
        assertEquals("正在重播 00:15", activity.statusText.getText().toString());
    }
}
