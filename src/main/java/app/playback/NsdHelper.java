/*
 * Holds the NsdManager obtained from the activity's system services; the listener field starts
 * null and is not set here.
 */
package app.playback;

import android.content.Context;
import android.net.nsd.NsdManager;

import com.evvizo.receiver.MainActivity;

public final class NsdHelper {
    public final NsdManager nsdManager;
    public NsdRegistrationLogger registrationListener;

    public NsdHelper(MainActivity activity) {
        this.nsdManager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    }
}
