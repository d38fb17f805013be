/*
 * Drives the receiver's video library through real HTTP requests. The tests cover uploads that
 * save files under a topic folder and start them playing, the receive-progress text, refusals for
 * bad sizes or an overlapping upload, the sorted library listing, single-file play and topic play.
 * Each test first calls start(). upload() lets 50 ms of device time pass so the TV opens what it
 * saved, and idle() then moves playback forward, with every clip lasting ReceiverHost.MEDIA_MS.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LibraryTest extends ReceiverTestBase {
    /**
     * Folder the running server saves uploads under; it can be read only after start() has created
     * the activity.
     */
    private File media() {
        return activity.httpServer.mediaDir;
    }

    @Test
    public void uploadSavesUnderTheTopicWithAUniqueNameAndPlaysIt() throws Exception {
        start();
        // The encoded topic ends in a slash and two dots, and the reply and the folder on disk
        // both use underscores in their place.
        Reply first = upload("%E6%95%85%E4%BA%8B%2F..", "clip.mp4", "video bytes");
        assertEquals(200, first.status);
        assertEquals("{\"ok\":true,\"topic\":\"故事___\",\"filename\":\"clip.mp4\"}", first.body);
        // The same topic and name again keeps the stored clip and names the new one with (2)
        // before the extension.
        Reply second = upload("%E6%95%85%E4%BA%8B%2F..", "clip.mp4", "more video bytes");
        assertEquals("{\"ok\":true,\"topic\":\"故事___\",\"filename\":\"clip (2).mp4\"}", second.body);
        File saved = new File(media(), "故事___/clip (2).mp4");
        // 16 is the byte length of "more video bytes", so the (2) file holds the second upload's
        // body.
        assertEquals(16, saved.length());
        // Once saving ends, no .part file is left beside the clip.
        assertFalse(new File(media(), "故事___/clip.mp4.part").exists());
        idle(100);
        assertEquals(View.VISIBLE, activity.videoView.getVisibility());
        // Only the paths are compared, so the check holds however the URI string is spelled.
        assertEquals(saved.toURI().getPath(), android.net.Uri.parse(shadowOf(activity.videoView).getVideoURIString()).getPath());
        assertEquals("正在播放", activity.statusText.getText().toString());
        // 30 000 is ReceiverHost.MEDIA_MS, the length every source reports once the view is
        // prepared.
        assertEquals(30_000, activity.videoView.getDuration());
        // The space and parentheses of the unique name are percent-encoded in the query and still
        // resolve to the saved file.
        assertEquals(200, call("POST", "/api/play?topic=%E6%95%85%E4%BA%8B___&file=clip%20(2).mp4", null).status);
    }

    @Test
    public void uploadShowsReceiveProgress() {
        start();
        // 1536 of 4096 bytes is 37.5%, shown as 37, so the percentage is rounded down; the connect
        // panel stays shown while receiving.
        new app.playback.ProgressTask(activity, 4096, 1536, "clip.mp4").run();
        assertEquals("正在接收 clip.mp4 37%", activity.statusText.getText().toString());
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
    }

    @Test
    public void uploadRefusesBadSizesAndASecondUploadWhileOneRuns() throws Exception {
        start();
        String pin = activity.pairingPin;
        // A missing Content-Length gives 411, zero gives 413, and 4294967297, one byte over 4 GiB,
        // also gives 413.
        assertEquals(411, send("POST /api/upload?pin=" + pin + " HTTP/1.1", null).status);
        assertEquals(413, send("POST /api/upload?pin=" + pin + " HTTP/1.1\r\nContent-Length: 0", null).status);
        assertEquals(413, send("POST /api/upload?pin=" + pin + " HTTP/1.1\r\nContent-Length: 4294967297", null).status);
        // 4294967296 passes the size check, but with one byte already stored the reply is 507 and
        // its body names the 4GB limit.
        assertTrue(new File(media(), "old").mkdirs());
        java.nio.file.Files.write(new File(media(), "old/a.mp4").toPath(), new byte[] {1});
        Reply full = send("POST /api/upload?pin=" + pin + " HTTP/1.1\r\nContent-Length: 4294967296", null);
        assertEquals(507, full.status);
        assertTrue(full.body.contains("4GB"));

        // Holds an upload open: it declares 100 bytes but sends four, so the server keeps the
        // upload lock while this socket stays open.
        try (Socket running = new Socket("127.0.0.1", 8192)) {
            OutputStream out = running.getOutputStream();
            out.write(("POST /api/upload?pin=" + pin + " HTTP/1.1\r\nContent-Length: 100\r\n"
                    + "X-Filename: slow.mp4\r\n\r\npart").getBytes(StandardCharsets.UTF_8));
            out.flush();
            // Polls for up to 5 s of real time until the server has taken the lock's permit.
            long deadline = System.currentTimeMillis() + 5000;
            while (activity.httpServer.uploadLock.availablePermits() > 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            // An upload sent while the lock is held is refused with 409.
            assertEquals(409, upload("x", "other.mp4", "body").status);
        }
        // Closing the socket ends the short upload; once the permit is back, neither a .part file
        // nor a finished file is left in the folder used when no topic is given.
        long deadline = System.currentTimeMillis() + 5000;
        while (activity.httpServer.uploadLock.availablePermits() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertFalse(new File(media(), "未分类/slow.mp4.part").exists());
        assertFalse(new File(media(), "未分类/slow.mp4").exists());
    }

    @Test
    public void libraryListsSortedAndPlayOpensOnlyExistingFiles() throws Exception {
        start();
        // The listing is ordered by topic and then by file, ignoring case: alpha before Zoo, and
        // a.mp4 before B2.mp4. Each size is the body's byte count.
        upload("Zoo", "b.mp4", "1");
        upload("alpha", "B2.mp4", "22");
        upload("alpha", "a.mp4", "333");
        assertEquals("{\"ok\":true,\"items\":[{\"topic\":\"alpha\",\"file\":\"a.mp4\",\"size\":3},"
                + "{\"topic\":\"alpha\",\"file\":\"B2.mp4\",\"size\":2},{\"topic\":\"Zoo\",\"file\":\"b.mp4\",\"size\":1}]}",
                call("GET", "/api/library", null).body);
        assertEquals(200, call("POST", "/api/play?topic=alpha&file=B2.mp4", null).status);
        idle(50);
        assertTrue(shadowOf(activity.videoView).getVideoURIString().endsWith("alpha/B2.mp4"));
        // Only stored files play: a missing name, .., an encoded ../Zoo/b.mp4 that points at a
        // stored file, and an absent file parameter each give 404.
        assertEquals(404, call("POST", "/api/play?topic=alpha&file=missing.mp4", null).status);
        assertEquals(404, call("POST", "/api/play?topic=alpha&file=..", null).status);
        assertEquals(404, call("POST", "/api/play?topic=alpha&file=..%2FZoo%2Fb.mp4", null).status);
        assertEquals(404, call("POST", "/api/play?topic=alpha", null).status);
    }

    @Test
    public void playTopicOpensEachFileInTurnAndEndsWithPlaybackDone() throws Exception {
        start();
        // The files are uploaded as 2 and then 1, but play-topic opens 1.mp4 first; count is the
        // number of files in the topic.
        upload("t", "2.mp4", "2");
        upload("t", "1.mp4", "1");
        assertEquals("{\"ok\":true,\"count\":2}", call("POST", "/api/play-topic?topic=t", null).body);
        assertEquals(404, call("POST", "/api/play-topic?topic=none", null).status);
        idle(50);
        assertTrue(shadowOf(activity.videoView).getVideoURIString().endsWith("t/1.mp4"));
        // Each MEDIA_MS of device time plays one clip to its end, and videoIndex is the zero-based
        // position within the topic.
        idle(ReceiverHost.MEDIA_MS);
        assertTrue(shadowOf(activity.videoView).getVideoURIString().endsWith("t/2.mp4"));
        assertEquals(1, activity.videoIndex);
        // After the last clip completes, the index is -1, the done status text is shown and the
        // connect panel returns.
        idle(ReceiverHost.MEDIA_MS);
        assertEquals("播放完成", activity.statusText.getText().toString());
        assertEquals(-1, activity.videoIndex);
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
    }
}
