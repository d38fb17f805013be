/*
 * Covers receiver startup and teardown. Startup loads or draws the pairing pin from the "receiver"
 * preferences, shows the address and pin on the connect panel, registers network service discovery
 * on port 8192, serves HTTP, and moves stray media files into the default topic folder. Destroying
 * the activity must unregister the service, release the text-to-speech panel and stop the
 * listening socket.
 */
package com.evvizo.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.view.View;
import android.widget.TextView;

import com.evvizo.receiver.tv.R;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends ReceiverTestBase {
    /**
     * commit writes the pin before the activity starts and reads it back.
     */
    private static void storePin(String pin) {
        RuntimeEnvironment.getApplication().getSharedPreferences("receiver", Context.MODE_PRIVATE)
                .edit().putString("pairing_pin", pin).commit();
    }

    @Test
    public void startShowsAddressAndPinAdvertisesAndServes() throws Exception {
        start();
        String pin = activity.pairingPin;
        assertTrue(pin.matches("\\d{6}"));
        assertTrue(((TextView) activity.findViewById(R.id.address)).getText().toString().endsWith(":8192"));
        assertTrue(((TextView) activity.findViewById(R.id.pin)).getText().toString().contains(pin));
        assertEquals(View.VISIBLE, activity.connectPanel.getVisibility());
        NsdManager nsd = activity.discovery.nsdManager;
        NsdServiceInfo info = shadowOf(nsd).getRegisteredServiceInfo(activity.discovery.registrationListener);
        assertEquals("_evvizo._tcp.", info.getServiceType());
        assertEquals(8192, info.getPort());
        assertEquals(200, send("GET /health HTTP/1.1", null).status);

        NsdManager.RegistrationListener listener = activity.discovery.registrationListener;
        // The activity is destroyed through its lifecycle, so the checks below see the state
        // teardown leaves behind.
        controller.pause().stop().destroy();
        controller = null;
        assertNull(activity.discovery.registrationListener);
        assertNull(shadowOf(nsd).getRegisteredServiceInfo(listener));
        assertTrue(activity.teachingPanel.ttsReleased);
        // Connecting must fail with ConnectException. A successful connection throws
        // AssertionError, which the catch does not swallow.
        try (Socket refused = new Socket("127.0.0.1", 8192)) {
            throw new AssertionError("server still listening");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void storedSixDigitPinIsReusedAndAnythingElseReplaced() {
        // A stored six-digit pin is kept, leading zero included. A five-digit one is replaced by a
        // freshly drawn six-digit pin, which is saved back.
        storePin("012345");
        assertEquals("012345", start().pairingPin);
        controller.pause().stop().destroy();

        storePin("12345");
        String drawn = start().pairingPin;
        assertNotEquals("12345", drawn);
        assertTrue(drawn.matches("\\d{6}"));
        assertEquals(drawn, RuntimeEnvironment.getApplication()
                .getSharedPreferences("receiver", Context.MODE_PRIVATE).getString("pairing_pin", ""));
    }

    @Test
    public void looseMediaFilesMoveIntoTheDefaultTopic() throws Exception {
        // A loose a.mp4 clashes with one already in the default topic folder, so it moves in as "a
        // (2).mp4". The .part file is left where it was.
        File media = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
        File topic = new File(media, "未分类");
        assertTrue(topic.mkdirs());
        assertTrue(new File(media, "a.mp4").createNewFile());
        assertTrue(new File(topic, "a.mp4").createNewFile());
        assertTrue(new File(media, "b.mp4.part").createNewFile());
        start();
        assertFalse(new File(media, "a.mp4").exists());
        assertTrue(new File(topic, "a (2).mp4").exists());
        assertTrue(new File(media, "b.mp4.part").exists());
    }
}
