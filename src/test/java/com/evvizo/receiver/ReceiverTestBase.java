/*
 * Shared set-up for the receiver's tests: starts MainActivity as ReceiverHost does, sends real
 * HTTP requests to its server on 127.0.0.1:8192 from another thread while this thread runs the
 * main looper, and destroys the activity afterwards so the next test can bind the port.
 */
package com.evvizo.receiver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = ReceiverHost.DeviceVideoView.class)
public abstract class ReceiverTestBase {
    public final ExecutorService client = Executors.newSingleThreadExecutor();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;
    public ReceiverHost host = new ReceiverHost();

    /** A reply: status code, header text and body. */
    public static final class Reply {
        public final int status;
        public final String head;
        public final String body;

        Reply(int status, String head, String body) {
            this.status = status;
            this.head = head;
            this.body = body;
        }
    }

    public MainActivity start() {
        controller = ReceiverHost.launch();
        activity = controller.get();
        return activity;
    }

    @After
    public void destroy() {
        if (controller != null) controller.pause().stop().destroy();
        client.shutdownNow();
    }

    /** Lets ms of device time pass, in 10 ms steps. */
    public void idle(long ms) {
        for (long passed = 0; passed < ms; passed += 10) host.tick(activity, 10);
    }

    /** Keeps the main looper running until the condition holds, for at most 5 s of real time. */
    public boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(2)) {
            if (System.currentTimeMillis() > deadline) return false;
            host.tick(activity, 10);
        }
        return true;
    }

    /** Waits for a reply while the main looper keeps running, and returns it. */
    public <T> T await(Future<T> result) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!result.isDone() && System.currentTimeMillis() < deadline) {
            host.tick(activity, 10);
            Thread.sleep(2);
        }
        return result.get();
    }

    /** Sends a raw request and reads the reply; the server closes every connection. */
    public Reply send(String head, byte[] body) throws Exception {
        return await(sendLater(head, body));
    }

    /** Sends a raw request from the client thread and returns at once. */
    public Future<Reply> sendLater(String head, byte[] body) {
        return client.submit(() -> {
            Socket socket = null;
            for (int tries = 0; socket == null; tries++) {
                try {
                    socket = new Socket("127.0.0.1", 8192);
                } catch (java.net.ConnectException refused) {
                    if (tries > 100) throw refused;
                    Thread.sleep(20);
                }
            }
            try (Socket open = socket) {
                OutputStream out = open.getOutputStream();
                out.write((head + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                if (body != null) out.write(body);
                out.flush();
                InputStream in = open.getInputStream();
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                in.transferTo(all);
                String text = all.toString(StandardCharsets.UTF_8.name());
                int split = text.indexOf("\r\n\r\n");
                return new Reply(Integer.parseInt(text.substring(9, 12)), text.substring(0, split),
                        text.substring(split + 4));
            }
        });
    }

    /** A request with the right PIN added to the query, an optional body and extra header lines. */
    public Reply call(String method, String pathAndQuery, String body, String... headers) throws Exception {
        return await(callLater(method, pathAndQuery, body, headers));
    }

    /** Uploads a video as the control page does, then lets the TV open it. */
    public Reply upload(String topic, String name, String body) throws Exception {
        Reply reply = call("POST", "/api/upload", body, "X-Filename: " + name, "X-Topic: " + topic);
        idle(50);
        return reply;
    }

    public Future<Reply> callLater(String method, String pathAndQuery, String body, String... headers) {
        String target = pathAndQuery + (pathAndQuery.contains("?") ? "&" : "?") + "pin=" + activity.pairingPin;
        byte[] bytes = body == null ? null : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder(method + " " + target + " HTTP/1.1\r\nHost: 127.0.0.1");
        if (bytes != null) head.append("\r\nContent-Length: ").append(bytes.length);
        for (String header : headers) head.append("\r\n").append(header);
        return sendLater(head.toString(), bytes);
    }
}
