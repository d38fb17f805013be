/*
 * NsdManager registration listener that only logs, under one tag. Failed publish or unpublish is
 * logged as a warning with the error code, and success is logged as info with the service name. It
 * keeps no state and retries nothing.
 */
package app.playback;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public final class NsdRegistrationLogger implements NsdManager.RegistrationListener {
    @Override
    public final void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.w("EvviZo.NSD", "Publish failed: " + errorCode);
    }

    @Override
    public final void onServiceRegistered(NsdServiceInfo serviceInfo) {
        Log.i("EvviZo.NSD", "Published " + serviceInfo.getServiceName());
    }

    @Override
    public final void onServiceUnregistered(NsdServiceInfo serviceInfo) {
        Log.i("EvviZo.NSD", "Unpublished " + serviceInfo.getServiceName());
    }

    @Override
    public final void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
        Log.w("EvviZo.NSD", "Unpublish failed: " + errorCode);
    }
}
