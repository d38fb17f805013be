/*
 * Robolectric tests that drive the receiver activity through its HTTP API and check the views,
 * state fields and status JSON that result. Each test calls start() first, then issues requests
 * with call or callLater and uses idle to let the activity catch up before reading state. The web
 * test fakes page-load and script results through the ShadowWebView, answering each
 * evaluateJavascript callback by hand. The stream and status tests check the VideoView's URI,
 * visibility and play state, and compare status bodies against exact JSON.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.concurrent.Future;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class WebAndStatusTest extends ReceiverTestBase {
    private static final String PAGE = "http://127.0.0.1:9/page.html";

    /**
     * Reads the status TextView, which the tests use to confirm each user-visible step.
     */
    private String status() {
        return activity.statusText.getText().toString();
    }

    @Test
    public void openUrlSwitchesToTheWebPageAndDrivesItsVideoByScript() throws Exception {
        start();
        upload("t", "bear.mp4", "video");
        // A non-http scheme and a missing url parameter are both rejected with 400 before anything
        // is loaded.
        assertEquals(400, call("POST", "/api/open-url?url=ftp%3A%2F%2Fexample", null).status);
        assertEquals(400, call("POST", "/api/open-url", null).status);
        assertEquals(200, call("POST", "/api/open-url?url=" + java.net.URLEncoder.encode(PAGE, "UTF-8"), null).status);
        idle(10);
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(View.GONE, activity.videoView.getVisibility());
        assertEquals("正在打开网页视频…", status());
        // Opening a web page drops the uploaded local video and any sentence player.
        assertNull(activity.videoUri);
        assertNull(activity.sentencePlayer);
        // The shadow never loads the page by itself, so this fires the load callbacks; reopening
        // the same URL then shows the opened status instead of the loading one.
        web.performSuccessfulPageLoadClientCallbacks();
        call("POST", "/api/open-url?url=" + java.net.URLEncoder.encode(PAGE, "UTF-8"), null);
        idle(10);
        assertEquals("网页视频已打开", status());

        call("POST", "/api/control?action=pause", null);
        idle(10);
        assertTrue(web.getLastEvaluatedJavascript().contains("if(v){v.pause();return true}"));
        call("POST", "/api/control?action=seek&value=90500", null);
        idle(10);
        // Seek values arrive in milliseconds and are converted to seconds for the page script:
        // 90500 becomes currentTime=90.5.
        assertTrue(web.getLastEvaluatedJavascript().contains("v.currentTime=90.5;"));
        call("POST", "/api/control?action=seekBy&value=-10000", null);
        idle(10);
        // seekBy -10000 becomes a relative step of -10.0 seconds, clamped at zero by Math.max.
        assertTrue(web.getLastEvaluatedJavascript().contains("Math.max(0,v.currentTime+-10.0)"));
        ReceiverHost.press(activity, "MEDIA_PLAY_PAUSE");
        // The key press sends a script whose result is answered here by hand; the last evaluated
        // script is then the pause script.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(web.getLastEvaluatedJavascript().contains("if(v){v.pause();return true}"));

        call("POST", "/api/story", StoryTest.JSON_STORY);
        call("POST", "/api/control?action=listenSentence&value=1", null);
        idle(10);
        // Sentence 1 of the test story starts at 2000 ms.
        assertEquals(2000, activity.sentenceStartMs);
        assertTrue(web.getLastEvaluatedJavascript().contains("window.__sapSentenceAudio"));
        // Answering true to the sentence-audio script is what moves playbackState to playing.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("playing", activity.playbackState);
        // Advancing past the sentence's start plus its length lets the sentence finish on its own.
        idle(2000 + 1500);
        assertEquals("本句听完了", status());
        assertFalse(activity.sentencePlaying);

        Future<Reply> pending = callLater("GET", "/api/status", null);
        assertTrue(until(() -> web.getLastEvaluatedJavascript().contains("v.paused?'paused':'playing'")));
        // The page's reply is one pipe-separated string, playback|position|duration, which the
        // status handler splits into the three JSON fields.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"paused|65000|120000\"");
        String state = await(pending).body;
        assertTrue(state, state.contains("\"playback\":\"paused\",\"positionMs\":65000,\"durationMs\":120000,"
                + "\"hasStory\":true,\"storyVisible\":true"));
    }

    @Test
    public void playStreamPlaysThePhonesUrlInTheVideoView() throws Exception {
        start();
        assertEquals(400, call("POST", "/api/play-stream?url=file%3A%2F%2Fx", null).status);
        Reply reply = call("POST", "/api/play-stream?url=http%3A%2F%2F127.0.0.1%3A9%2Fv.mp4&title=Clip", null);
        // A phone stream URL is played directly in the VideoView, so there is no local file
        // (videoFile stays null).
        assertEquals("{\"ok\":true,\"mode\":\"phone_http_source\"}", reply.body);
        idle(10);
        assertEquals("http://127.0.0.1:9/v.mp4", shadowOf(activity.videoView).getVideoURIString());
        assertTrue(activity.videoView.isPlaying());
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        activity.playStream("http://127.0.0.1:9/w.mp4", "Clip");
        assertEquals("正在从手机读取：Clip", status());
        // Without a title the status falls back to a generic message.
        activity.playStream("http://127.0.0.1:9/w.mp4", null);
        assertEquals("正在从手机读取视频", status());
        assertNull(activity.videoFile);
    }

    @Test
    public void statusReportsIdleThenTheVideoAndStoryState() throws Exception {
        start();
        // Before any upload or story, position and duration are 0, and the sentence and
        // picture-book selections use -1 as "none".
        assertEquals("{\"ok\":true,\"playback\":\"idle\",\"positionMs\":0,\"durationMs\":0,\"hasStory\":false,"
                + "\"storyVisible\":false,\"sentenceAudioPlaying\":false,\"selectedSentenceStartMs\":-1,"
                + "\"sentenceAudio\":\"idle\",\"teachingSession\":\"" + activity.sessionId + "\","
                + "\"pictureBookTeaching\":true,\"pictureBookNarration\":true,\"pictureBookPage\":-1,"
                + "\"pictureBookAudioPlaying\":false,\"teachingVoice\":\"idle\",\"teachingReadingRequest\":0,"
                + "\"teachingFailedReadingRequest\":0,\"teachingClip\":\"idle\"}", call("GET", "/api/status", null).body);
        upload("t", "bear.mp4", "video");
        call("POST", "/api/control?action=pause", null);
        call("POST", "/api/control?action=seek&value=5000", null);
        call("POST", "/api/story", StoryTest.JSON_STORY);
        call("POST", "/api/control?action=hideStory", null);
        idle(10);
        String state = call("GET", "/api/status", null).body;
        // The uploaded clip reports a 30000 ms duration. Pause, seek and hideStory all show up
        // together in one status reply.
        assertTrue(state, state.startsWith("{\"ok\":true,\"playback\":\"paused\",\"positionMs\":5000,"
                + "\"durationMs\":30000,\"hasStory\":true,\"storyVisible\":false,"));
        assertTrue(state.contains("\"teachingSession\":\"" + activity.sessionId + "\""));
        call("POST", "/api/control?action=play", null);
        idle(10);
        assertTrue(call("GET", "/api/status", null).body.contains("\"playback\":\"playing\""));
    }
}
