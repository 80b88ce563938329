// Stand-in for the OpenVPN engine's tunnel thread (a device-level tunnel that no registry serves).
package de.blinkt.openvpn.core;

public class OpenVPNThread {
    public static void stop() {
        OpenVPNService.report(null, "DISCONNECTED");
    }
}
