/*
 * Tests the picture-book mode. A local HttpServer started by serve() supplies page images, the
 * book JSON is posted to the receiver, and control, caption and remote-key input move between
 * pages and start or stop page audio and whole-book audio. Each check posts a request, lets device
 * time pass with idle() or until(), and then reads the activity's views and fields. The last test
 * calls Storyboard.parse directly to pin down which books are rejected and how narration times map
 * to pages.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import app.playback.Storyboard;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.json.JSONException;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PictureBookTest extends ReceiverTestBase {
    /**
     * Base64 body that serve() returns for each .png path.
     */
    private static final String RED_PIXEL_PNG =
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";
    /**
     * Image server for the current test; stopFiles() stops it after the test.
     */
    private HttpServer files;

    /** Serves every .png path as a small image and everything else as 404, on this machine. */
    private String serve() throws Exception {
        // Port 0 lets the system pick a free port, and the returned base URL carries that port.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".png")
                    ? java.util.Base64.getDecoder().decode(RED_PIXEL_PNG) : new byte[0];
            // Paths not ending in .png get an empty body, sent as 404 with length -1, which
            // HttpServer treats as no response body.
            exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        return "http://127.0.0.1:" + files.getAddress().getPort() + "/";
    }

    @After
    public void stopFiles() {
        if (files != null) files.stop(0);
    }

    /**
     * Three pages with initialPage 1, so the book opens on the second page. The first page has
     * audio and both captions, the second has English only, and the third points at an image the
     * server answers with 404. narrationStartMs values of 0, 10000 and 20000 place the pages along
     * wholeAudio.
     */
    private String book(String base) {
        return "{\"version\":1,\"title\":\"三只小猪\",\"initialPage\":1,\"wholeAudio\":\"" + base + "all.wav\",\"pages\":["
                + "{\"image\":\"" + base + "p1.png\",\"audio\":\"" + base + "p1.wav\",\"english\":\"Once\",\"chinese\":\"从前\",\"narrationStartMs\":0},"
                + "{\"image\":\"" + base + "p2.png\",\"english\":\"The wolf came\",\"narrationStartMs\":10000},"
                + "{\"image\":\"" + base + "missing.jpg\",\"chinese\":\"结束\",\"narrationStartMs\":20000}]}";
    }

    private String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    /**
     * Posts one control action, then lets 10 ms pass so the change posted to the main looper is
     * shown.
     */
    private void control(String query) throws Exception {
        assertEquals(200, call("POST", "/api/picture-book-control?" + query, null).status);
        idle(10);
    }

    @Test
    public void bookShowsItsPagesTurnsThemAndPlaysTheirAudio() throws Exception {
        start();
        assertEquals(200, call("POST", "/api/picture-book", book(serve())).status);
        idle(10);
        // Images load off the main thread, so the test waits for the drawable instead of a fixed
        // time.
        assertTrue(until(() -> activity.pictureBookImage.getDrawable() != null));
        assertEquals(View.VISIBLE, activity.pictureBookPanel.getVisibility());
        assertEquals(View.GONE, activity.connectPanel.getVisibility());
        assertEquals("三只小猪", text(activity.pictureBookTitle));
        // Page index 1 is shown as 2 / 3, and with no Chinese text its caption is the English
        // alone.
        assertEquals("The wolf came", text(activity.pictureBookCaption));
        assertEquals("2 / 3", text(activity.pictureBookPage));
        assertEquals("正在共读绘本", text(activity.statusText));

        // Out-of-range pages clamp: 9 goes to the last page and -3 to the first. The last page's
        // image fails to load, so its caption turns into the load-failure message.
        control("action=page&page=9");
        assertEquals("3 / 3", text(activity.pictureBookPage));
        assertTrue(until(() -> text(activity.pictureBookCaption).equals("这一页暂时无法从手机读取")));
        control("action=page&page=-3");
        assertEquals("1 / 3", text(activity.pictureBookPage));
        // When both texts are present, the caption joins the English and the Chinese with two
        // spaces, a dot and two spaces.
        assertEquals("Once  ·  从前", text(activity.pictureBookCaption));

        // page=0 plays that page's audio; stopAudio releases the player, leaving the field null,
        // and restores the reading status.
        control("action=audio&page=0");
        assertEquals("正在播放绘本音频", text(activity.statusText));
        assertTrue(shadowOf(activity.pageAudioPlayer).isReallyPlaying());
        control("action=stopAudio");
        assertNull(activity.pageAudioPlayer);
        assertEquals("正在共读绘本", text(activity.statusText));
        // Asking for audio on a page that has none still turns to that page, and the status says
        // there is no audio.
        control("action=audio&page=1");
        assertEquals("2 / 3", text(activity.pictureBookPage));
        assertEquals("这一页没有配套音频", text(activity.statusText));

        // Whole-book audio starts at 0 ms, so the book moves to the page whose narration starts
        // there; /api/status reports it zero-based as 0, with audio playing.
        control("action=wholeAudio");
        assertEquals("1 / 3", text(activity.pictureBookPage));
        String state = call("GET", "/api/status", null).body;
        assertTrue(state, state.contains("\"pictureBookPage\":0,\"pictureBookAudioPlaying\":true"));
        // 10 300 ms in is past page 2's start at 10000 ms, and 20 300 ms is past page 3's start at
        // 20000 ms.
        idle(10_300);
        assertEquals("2 / 3", text(activity.pictureBookPage));
        idle(10_000);
        assertEquals("3 / 3", text(activity.pictureBookPage));
        // At 30 300 ms the 30 000 ms source has ended, so the player is released, nothing is
        // spoken and the status returns to reading.
        idle(10_000);
        assertNull(activity.pageAudioPlayer);
        assertFalse(activity.isSpeaking());
        assertEquals("正在共读绘本", text(activity.statusText));

        // An unknown action gives 400; stop clears the book, swaps the panels back and resets the
        // page index to -1.
        assertEquals(400, call("POST", "/api/picture-book-control?action=next", null).status);
        control("action=stop");
        assertNull(activity.pictureBook);
        assertEquals(View.GONE, activity.pictureBookPanel.getVisibility());
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        assertEquals(-1, activity.getPageIndex());
    }

    @Test
    public void captionsLabelAPageAndRemoteKeysTurnPagesAndReplayAudio() throws Exception {
        start();
        call("POST", "/api/picture-book", book(serve()));
        idle(10);
        // Captions are changed by page. " Hi " is shown trimmed, and a body with only Chinese
        // replaces that text while page 0 keeps its English.
        assertEquals(200, call("POST", "/api/picture-book-caption?page=1", "{\"english\":\" Hi \",\"chinese\":\"你好\"}").status);
        assertEquals(200, call("POST", "/api/picture-book-caption?page=0", "{\"chinese\":\"很久以前\"}").status);
        idle(10);
        assertEquals("Hi  ·  你好", text(activity.pictureBookCaption));
        // A missing page, blank text or a body that is not JSON gives 400; a request with no
        // Content-Length gives 413.
        assertEquals(400, call("POST", "/api/picture-book-caption", "{\"english\":\"Hi\"}").status);
        assertEquals(400, call("POST", "/api/picture-book-caption?page=1", "{\"english\":\" \"}").status);
        assertEquals(400, call("POST", "/api/picture-book-caption?page=1", "not json").status);
        assertEquals(413, send("POST /api/picture-book-caption?page=1&pin=" + activity.pairingPin + " HTTP/1.1", null).status);

        // Remote keys go through the view root as on the TV: left turns back one page and stays on
        // the first page once there.
        ReceiverHost.press(activity, "DPAD_LEFT");
        assertEquals("1 / 3", text(activity.pictureBookPage));
        assertEquals("Once  ·  很久以前", text(activity.pictureBookCaption));
        ReceiverHost.press(activity, "DPAD_LEFT");
        assertEquals(0, activity.pageIndex);
        // Center replays the current page's audio; right turns the page and releases the player,
        // while the connect panel stays hidden.
        ReceiverHost.press(activity, "DPAD_CENTER");
        idle(10);
        assertTrue(shadowOf(activity.pageAudioPlayer).isReallyPlaying());
        ReceiverHost.press(activity, "DPAD_RIGHT");
        assertEquals(1, activity.pageIndex);
        assertNull(activity.pageAudioPlayer);
        assertEquals(View.GONE, activity.connectPanel.getVisibility());
    }

    @Test
    public void invalidEmptyOrHugeBooksAreRefused() throws Exception {
        start();
        String pin = activity.pairingPin;
        // A book with no pages gives 400, and a zero length or 1048577 (one byte over 1 MiB) gives
        // 413; none of these requests sets a book.
        assertEquals(400, call("POST", "/api/picture-book", "{\"pages\":[]}").status);
        assertEquals(413, send("POST /api/picture-book?pin=" + pin + " HTTP/1.1\r\nContent-Length: 0", null).status);
        assertEquals(413, send("POST /api/picture-book?pin=" + pin + " HTTP/1.1\r\nContent-Length: 1048577", null).status);
        assertNull(activity.pictureBook);
    }

    @Test
    public void parseRejectsMalformedBooksAndMapsNarrationTimeToPages() throws Exception {
        // The page object is left open so that each case can add fields before its closing brace.
        String page = "{\"image\":\"http://h/p.png\"";
        // Each of these is refused: version 2, no pages, a page that is not an object, an ftp
        // image, a file audio URL, a fractional or repeated narrationStartMs, narration times
        // without wholeAudio, and an rtsp wholeAudio.
        String[] bad = {
            "{\"version\":2,\"pages\":[" + page + "}]}",
            "{\"pages\":[]}",
            "{\"pages\":[1]}",
            "{\"pages\":[{\"image\":\"ftp://h/p.png\"}]}",
            "{\"pages\":[" + page + ",\"audio\":\"file:///a\"}]}",
            "{\"wholeAudio\":\"http://h/a\",\"pages\":[" + page + ",\"narrationStartMs\":1.5}]}",
            "{\"wholeAudio\":\"http://h/a\",\"pages\":[" + page + ",\"narrationStartMs\":5}," + page + ",\"narrationStartMs\":5}]}",
            "{\"pages\":[" + page + ",\"narrationStartMs\":0}]}",
            "{\"wholeAudio\":\"rtsp://h/a\",\"pages\":[" + page + "}]}",
        };
        for (String body : bad) assertThrows(body, JSONException.class, () -> Storyboard.parse(body));
        // A book of 501 pages is over the page limit and is refused.
        StringBuilder many = new StringBuilder("{\"pages\":[");
        for (int index = 0; index < 501; index++) many.append(index == 0 ? "" : ",").append(page).append('}');
        assertThrows(JSONException.class, () -> Storyboard.parse(many + "]}"));

        // initialPage 9 clamps to the last index, 2, and a page without narrationStartMs gets
        // startMs -1.
        Storyboard book = Storyboard.parse("{\"initialPage\":9,\"wholeAudio\":\"http://h/a\",\"pages\":["
                + page + ",\"narrationStartMs\":1000}," + page + "}," + page + ",\"narrationStartMs\":9000}]}");
        assertEquals(2, book.initialPage);
        assertEquals(-1, book.pages.get(1).startMs);
        // Times before the first start map to page 0, and a page with no start is skipped, so 8999
        // stays on page 0 and 9000 reaches page 2.
        assertEquals(0, book.pageForTime(999));
        assertEquals(0, book.pageForTime(8999));
        assertEquals(2, book.pageForTime(9000));
        // A negative initialPage clamps to 0.
        assertEquals(0, Storyboard.parse("{\"initialPage\":-4,\"pages\":[" + page + "}]}").initialPage);
    }
}
