// Stand-in for the OpenVPN engine's entry point (a device-level tunnel that no registry serves):
// it opens no tunnel, it only reports the tunnel state to the app as the engine does.
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;

import de.blinkt.openvpn.core.OpenVPNService;

public class OpenVpnApi {
    public static void startVpn(Context context, String inlineConfig, String sCountry, String userName, String pw)
            throws RemoteException {
        OpenVPNService.report(context, "CONNECTED");
    }
}
