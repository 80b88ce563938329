// Stand-in for the OpenVPN engine's log cache (a device-level tunnel that no registry serves): no
// tunnel, so nothing to log.
package de.blinkt.openvpn.core;

import java.io.File;

public class VpnStatus {
    public static void initLogCache(File cacheDir) {
    }
}
