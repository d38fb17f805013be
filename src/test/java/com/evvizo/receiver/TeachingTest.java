/*
 * Covers the teaching overlay driven by JSON posts to /api/teaching. Each post carries the session
 * id, an action and the startMs of the sentence it belongs to. Actions show or hide the panel,
 * speak through text-to-speech or fall back to a loopback WAV, play phonemes through an
 * AudioTrack, and play explanation clips in a fullscreen dialog. The tests also cover which
 * messages are refused. startPaused parks the video at 7000, inside the sentence starting at 6000.
 * Each teach message is stamped with startMs 6000, which its extra fields can override.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.playback.TeachingPanel;

import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class TeachingTest extends ReceiverTestBase {
    /**
     * Blank lines split the detail into five blocks; some open with a heading line and continue
     * below it.
     */
    private static final String DETAIL = "breakfast 早餐\n\n自然拼读\n\nbr-eak-fast\n\n例句\nTime for breakfast.\n\n对比\nbreak / breakfast";
    private static final String WAV = "http://127.0.0.1:18889/media/0123456789abcdef0123456789abcdef/video.wav";

    private TeachingPanel panel() {
        return activity.teachingPanel;
    }

    /** A paused local video at 7 s, inside the sentence that starts at 6 s. */
    private void startPaused() throws Exception {
        start();
        upload("t", "bear.mp4", "video");
        call("POST", "/api/story", StoryTest.JSON_STORY);
        call("POST", "/api/control?action=pause", null);
        call("POST", "/api/control?action=seek&value=7000", null);
        idle(10);
    }

    /**
     * fields alternate name and value. They are put after the defaults, so a "startMs" pair
     * replaces 6000.
     */
    private int teach(String action, Object... fields) throws Exception {
        JSONObject message = new JSONObject().put("session", activity.sessionId).put("action", action).put("startMs", 6000);
        for (int index = 0; index < fields.length; index += 2) message.put((String) fields[index], fields[index + 1]);
        return call("POST", "/api/teaching", message.toString()).status;
    }

    private int show() throws Exception {
        return teach("show", "title", "自然拼读 · breakfast", "detail", DETAIL);
    }

    private String line(int index) {
        return ((TextView) panel().detailLayout.getChildAt(index)).getText().toString();
    }

    @Test
    public void showBuildsThePanelFromTitleAndDetailAndHideClosesIt() throws Exception {
        startPaused();
        // "自然拼读 · breakfast" splits at the " · " into section and title. Only the spelled-out
        // block, child 2, is registered in views. Child 3 has a background, and child 1 has none.
        assertEquals(200, show());
        assertEquals(View.VISIBLE, panel().panelScroll.getVisibility());
        assertEquals("自然拼读", panel().sectionView.getText().toString());
        assertEquals("breakfast", panel().titleView.getText().toString());
        assertEquals(5, panel().detailLayout.getChildCount());
        assertEquals("breakfast 早餐", line(0));
        assertEquals("br-eak-fast", line(2));
        assertEquals(1, panel().views.size());
        assertEquals(panel().detailLayout.getChildAt(2), panel().views.get(0));
        assertNotNull(panel().detailLayout.getChildAt(3).getBackground());
        assertNull(panel().detailLayout.getChildAt(1).getBackground());
        // While the panel shows, focus cannot enter the story panel, and clipToken holds the
        // message's startMs. hide restores focus and sets clipToken to -1.
        assertEquals(ViewGroup.FOCUS_BLOCK_DESCENDANTS, activity.storyPanel.getDescendantFocusability());
        assertEquals(6000, activity.clipToken);

        assertEquals(200, teach("hide"));
        assertEquals(View.GONE, panel().panelScroll.getVisibility());
        assertEquals(ViewGroup.FOCUS_AFTER_DESCENDANTS, activity.storyPanel.getDescendantFocusability());
        assertEquals(-1, activity.clipToken);

        // With a title lacking " · ", the first detail line becomes the title and the rest of the
        // detail the single line. With "语法 · 时态", the whole title is kept as the section and
        // "一般现在时" becomes the title, leaving one detail block.
        assertEquals(200, teach("show", "title", "教学时刻", "detail", "Heading\nrest of it"));
        assertEquals("Heading", panel().titleView.getText().toString());
        assertEquals("rest of it", line(0));
        assertEquals(200, teach("show", "title", "语法 · 时态", "detail", "一般现在时\n\nI eat."));
        assertEquals("语法 · 时态", panel().sectionView.getText().toString());
        assertEquals("一般现在时", panel().titleView.getText().toString());
        assertEquals(1, panel().detailLayout.getChildCount());
    }

    @Test
    public void speakUsesTheOfflineVoiceAndDestroyShutsTheEngineDown() throws Exception {
        startPaused();
        show();
        // The speech is spoken with a US English voice. readingRequest 3 is recorded, and the
        // voice is idle again after the short idle.
        assertEquals(200, teach("speak", "speech", "Time for breakfast.", "part", 0, "readingRequest", 3));
        idle(20);
        ShadowTextToSpeech tts = shadowOf(panel().tts);
        assertEquals(Locale.US, tts.getCurrentVoice().getLocale());
        assertEquals("Time for breakfast.", tts.getLastSpokenText());
        assertTrue(panel().ttsReady);
        assertEquals("idle", activity.getVoiceState());
        assertEquals(3, activity.getReadingRequest());
        // Destroying the activity shuts the speech engine down.
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(tts.isShutdown());
    }

    @Test
    public void aVoiceFailureRecordsTheReadingRequestAndThePhonesAudioPlaysInstead() throws Exception {
        startPaused();
        show();
        // After the shadow is reset, the speak request leaves the panel with no engine. The status
        // then reports the voice unavailable, with request 4 as the failed one.
        ShadowTextToSpeech.reset();
        assertEquals(200, teach("speak", "speech", "Time for breakfast.", "part", 0, "readingRequest", 4));
        idle(20);
        assertNull(panel().tts);
        String state = call("GET", "/api/status", null).body;
        assertTrue(state, state.contains("\"teachingVoice\":\"unavailable\",\"teachingReadingRequest\":4,\"teachingFailedReadingRequest\":4"));

        assertEquals(400, teach("speakAudio", "speech", "Time for breakfast.", "readingRequest", 4, "url", WAV.replace("127.0.0.1", "127.0.0.2")));
        assertEquals(409, teach("speakAudio", "speech", "Time for breakfast.", "readingRequest", 5, "url", WAV));
        assertEquals(200, teach("speakAudio", "speech", "Time for breakfast.", "readingRequest", 4, "url", WAV));
        idle(10);
        assertEquals("speaking", activity.getVoiceState());
        // The WAV plays through speechPlayer; once the media length has elapsed, the voice is idle
        // and the player is released.
        assertTrue(shadowOf(panel().speechPlayer).isReallyPlaying());
        idle(ReceiverHost.MEDIA_MS);
        assertEquals("idle", activity.getVoiceState());
        assertNull(panel().speechPlayer);
    }

    @Test
    public void phonemesPlayTheRawSoundsUntilTheMarker() throws Exception {
        startPaused();
        show();
        // The phoneme plays through an AudioTrack that is still alive at 550 ms and released by
        // 650 ms.
        assertEquals(200, teach("phoneme", "speech", "/ˈbrɛk/", "part", 0));
        AudioTrack track = panel().audioTrack;
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        assertEquals("speaking", activity.getVoiceState());
        idle(550);
        assertEquals(track, panel().audioTrack);
        idle(100);
        assertNull(panel().audioTrack);
        assertEquals("idle", activity.getVoiceState());
        // Unknown symbols and "/bɪgɪst/" are refused. A transcription followed by plain words
        // yields no ids, while the bracketed one yields three.
        assertEquals(409, teach("phoneme", "speech", "/qq/"));
        assertEquals(409, teach("phoneme", "speech", "/bɪgɪst/"));
        assertEquals(0, app.playback.PhonemeLookup.toPhonemeIds("/ˈstɑr.tʃən/ and more words").length);
        assertEquals(3, app.playback.PhonemeLookup.toPhonemeIds("[ˈstɑr tʃ]").length);
    }

    @Test
    public void clipsPlayInAFullscreenDialogReplayAndReturnToTheLecture() throws Exception {
        startPaused();
        show();
        // clipPlay opens the dialog and hides the video as INVISIBLE. It remembers 7000 as the
        // resume point, which the status keeps reporting during the clip.
        assertEquals(200, teach("clipPlay", "clipId", "c-1", "url", "http://127.0.0.1:9/clip.mp4"));
        idle(10);
        assertTrue(activity.videoController.isShowing());
        assertEquals(View.INVISIBLE, activity.videoView.getVisibility());
        assertEquals(7000, activity.videoResumeMs);
        assertEquals("playing", activity.getClipState());
        assertTrue(call("GET", "/api/status", null).body.contains("\"positionMs\":7000"));
        idle(ReceiverHost.MEDIA_MS);
        assertEquals("ended", activity.getClipState());
        assertEquals("讲解已播完\n用手机重播或返回教学", activity.videoController.statusView.getText().toString());
        // Replay and return must name the clip that is showing. Return closes the dialog and
        // restores the video at 7000, paused.
        assertEquals(409, teach("clipReplay", "clipId", "other"));
        assertEquals(200, teach("clipReplay", "clipId", "c-1"));
        idle(10);
        assertEquals("playing", activity.getClipState());
        assertEquals(200, teach("clipReturn", "clipId", "c-1"));
        idle(10);
        assertFalse(activity.videoController.isShowing());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        assertEquals(7000, activity.videoView.getCurrentPosition());
        assertEquals("已暂停", activity.statusText.getText().toString());

        // The panel is shown again before handleClip is called directly with an https loopback
        // URL. The clip stays loading, and after 12 s of looper time it reports an error.
        show();
        assertTrue(activity.handleClip(6000, "clipPlay", "", "", "", "c-2", "https://127.0.0.1:9/clip.mp4", -1, 0));
        assertEquals("loading", activity.getClipState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertEquals("error", activity.getClipState());
        assertEquals("无法播放这段讲解\n用手机重试或返回教学", activity.videoController.statusView.getText().toString());
    }

    @Test
    public void messagesAreCheckedForActionSessionTokenWordsAndClipAddress() throws Exception {
        startPaused();
        // Non-JSON gets 400. An unknown action, empty detail, stale session, or a startMs other
        // than the current sentence's gets 409, as does a phoneme before any show.
        assertEquals(400, call("POST", "/api/teaching", "not json").status);
        assertEquals(409, teach("dance"));
        assertEquals(409, teach("show", "title", "x", "detail", ""));
        assertEquals(409, call("POST", "/api/teaching", "{\"session\":\"old\",\"action\":\"hide\"}").status);
        assertEquals(409, teach("show", "title", "t", "detail", "d", "startMs", 2000));
        assertEquals(409, teach("phoneme", "speech", "/bæt/"));
        show();
        // Seven words are too many, and "@" is refused. An apostrophe, hyphen, comma and question
        // mark are accepted.
        assertEquals(409, teach("speak", "speech", "one two three four five six seven"));
        assertEquals(409, teach("speak", "speech", "hi@there"));
        assertEquals(200, teach("speak", "speech", "It's a dog-house, OK?"));
        // Clip ids with a space, non-http schemes and URLs with user info are all refused.
        assertEquals(409, teach("clipPlay", "clipId", "bad id", "url", "http://127.0.0.1:9/c.mp4"));
        assertEquals(409, teach("clipPlay", "clipId", "c", "url", "ftp://127.0.0.1/c.mp4"));
        assertEquals(409, teach("clipPlay", "clipId", "c", "url", "http://user@127.0.0.1:9/c.mp4"));
        // At 2500 the current sentence starts at 2000. startMs 2000 is then accepted for show, but
        // a phoneme for it is refused until that show has been posted.
        call("POST", "/api/control?action=seek&value=2500", null);
        idle(10);
        assertEquals(409, teach("phoneme", "speech", "/bæt/", "startMs", 2000));
        assertEquals(200, teach("show", "title", "t", "detail", "d", "startMs", 2000));
        assertEquals(200, teach("phoneme", "speech", "/bæt/", "startMs", 2000));
    }

    @Test
    public void withAPictureBookThePageNamesTheRequest() throws Exception {
        start();
        // With a picture book open on page 1, teaching messages must name that page: no page or
        // page 0 gets 409.
        call("POST", "/api/picture-book", "{\"initialPage\":1,\"pages\":[{\"image\":\"http://127.0.0.1:9/a.png\"},"
                + "{\"image\":\"http://127.0.0.1:9/b.png\"}]}");
        idle(10);
        assertEquals(409, teach("show", "title", "t", "detail", "d"));
        assertEquals(409, teach("show", "title", "t", "detail", "d", "page", 0));
        assertEquals(200, teach("show", "title", "t", "detail", "d", "page", 1));
        assertEquals(View.VISIBLE, panel().panelScroll.getVisibility());
    }
}
