/*
 * Checks the HTTP server's pin gate: which routes answer without the pairing pin, and how repeated
 * wrong pins from one address are throttled. send issues a raw request carrying only the pin
 * written into it. The successful call requests show that call reaches the pinned API.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerGateTest extends ReceiverTestBase {
    @Test
    public void controlPageHealthAndPreflightNeedNoPin() throws Exception {
        start();
        Reply page = send("GET / HTTP/1.1", null);
        assertEquals(200, page.status);
        assertTrue(page.head.contains("text/html"));
        assertTrue(page.body.contains("/api/upload"));
        Reply health = send("GET /health HTTP/1.1", null);
        assertEquals(200, health.status);
        assertTrue(health.body.contains("\"ok\":true"));
        Reply preflight = send("OPTIONS /api/upload HTTP/1.1", null);
        assertEquals(204, preflight.status);
        // The preflight lists the custom headers that uploads use.
        assertTrue(preflight.head.contains("Access-Control-Allow-Headers: Content-Type, X-Filename, X-Topic"));
    }

    @Test
    public void wrongPinIsRefusedTheNinthTimeRateLimitedAndTheRightPinClearsIt() throws Exception {
        start();
        // Eight wrong pins each get 401. The ninth request is refused with 429 even with no pin at
        // all.
        for (int attempt = 1; attempt <= 8; attempt++) {
            assertEquals(401, send("GET /api/library?pin=000000x HTTP/1.1", null).status);
        }
        assertEquals(429, send("GET /api/library HTTP/1.1", null).status);
        // One correctly pinned request succeeds and clears the count, so the next wrong pin gets
        // 401 again instead of 429.
        assertEquals(200, call("GET", "/api/library", null).status);
        assertEquals(401, send("GET /api/library?pin=1 HTTP/1.1", null).status);
    }

    @Test
    public void failuresOlderThanAMinuteStartANewWindow() throws Exception {
        start();
        // Eight failures are recorded for one address. Moving the window's start back 61 s makes
        // it older than a minute, so the next request is allowed and counts as the first of a new
        // window.
        for (int attempt = 1; attempt <= 8; attempt++) activity.httpServer.allowRequest("127.0.0.9");
        activity.httpServer.failedAttempts.get("127.0.0.9").timeMs -= 61_000;
        assertTrue(activity.httpServer.allowRequest("127.0.0.9"));
        assertEquals(1, activity.httpServer.failedAttempts.get("127.0.0.9").index);
    }
}
