// Stand-in for the OpenVPN engine's service (a device-level tunnel that no registry serves): it holds
// the tunnel state and broadcasts each change as a local "connectionState" intent with extra "state".
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OpenVPNService {
    private static String status;
    private static Context appContext;

    public static String getStatus() {
        return status;
    }

    public static void setDefaultStatus() {
        status = null;
    }

    public static void report(Context context, String state) {
        if (context != null) appContext = context.getApplicationContext();
        status = state;
        if (appContext != null) {
            LocalBroadcastManager.getInstance(appContext)
                    .sendBroadcast(new Intent("connectionState").putExtra("state", state));
        }
    }
}
