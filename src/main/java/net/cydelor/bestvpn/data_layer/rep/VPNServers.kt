/*
 * Holds the in-process server list as a singleton that SharedPreference reads from and fills.
 * initLocalServersList loads saved servers into it. It adds one default United States entry only
 * when none were loaded, then writes the whole list back to preferences.
 */
package net.cydelor.bestvpn.data_layer.rep

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.data_layer.models.Server
import net.cydelor.bestvpn.domain_layer.MyLogger

object VPNServers {
    private val servers: ArrayList<Server> = ArrayList()

    fun addServer(id: String, location: String, flagUrl: String, ovpnFile: String,
                  ovpnUsername: String?, ovpnPassword: String?, minSpeed: String,
                  availabilityUrl: String?, availability: String) {
        // The text null, as saveServers stores empty fields, becomes a real null for username,
        // password and availability URL.
        servers.add(Server(id, location, flagUrl, ovpnFile,
            if (ovpnUsername == "null") null else ovpnUsername,
            if (ovpnPassword == "null") null else ovpnPassword, minSpeed,
            if (availabilityUrl == "null") null else availabilityUrl, availability))
    }

    fun getServers() : ArrayList<Server> {
        // Returns the live list itself, so callers that change it change this object's state.
        return servers
    }

    const val DEFAULT_SERVER_ID = "us0"

    fun initLocalServersList() {
        if (AppVar.preference.getServers() == 0) {
            // The availability URL can be overridden through the bestvpn.us0AvailabilityUrl system
            // property.
            this.addServer(DEFAULT_SERVER_ID, "United States",
                "https://flagcdn.com/40x30/us.png", "us0.ovpn",
                null, null, "2 Mbps",
                System.getProperty("bestvpn.us0AvailabilityUrl", "http://203.0.113.10:8080/vpnAvailability"),
                "unknown")
        }

        MyLogger.v("Main Thread | initLocalServersList()")
        MyLogger.v("Main Thread | Servers list: $servers")

        AppVar.preference.saveServers()
    }
}
