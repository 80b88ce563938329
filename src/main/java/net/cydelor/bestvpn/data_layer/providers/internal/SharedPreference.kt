/*
 * Persists app state in one private SharedPreferences file: last update time, last VPN status,
 * last used server id, the logged subscriber string and the server list. Servers round-trip
 * through VPNServers. saveServers flattens each entry into numbered keys server_1, server_2 and
 * onward. getServers reads them back in order through VPNServers.addServer until the first missing
 * key.
 */
package net.cydelor.bestvpn.data_layer.providers.internal

import android.content.Context
import android.content.SharedPreferences

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.data_layer.rep.VPNServers
import net.cydelor.bestvpn.domain_layer.MyLogger

class SharedPreference (context: Context) {
    companion object {
        private const val APP_PREFS_NAME = "BestVPN_Preference"
        private const val LAST_USED_SERVER_ID = "last_used_server_id"
        private const val LOGGED_USER = "logged_user"
        private const val LAST_UPDATE = "last_update"
        private const val SERVER = "server"
        private const val VPN_LAST_STATUS_IS_CONNECTED = "vpn_connected"
    }

    private val preference: SharedPreferences = context.getSharedPreferences(
        APP_PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Created once and shared by every method, so a put left uncommitted by one call is committed
     * by the next apply().
     */
    private val prefEditor: SharedPreferences.Editor = preference.edit()

    /**
     * Removes every key in this preferences file, the saved server lines and last used server id
     * included.
     */
    fun clear() {
        prefEditor.clear().apply()
    }

    fun saveLastUpdateContent(d: Long) {
        prefEditor.putLong(LAST_UPDATE, d)
        prefEditor.apply()
    }

    fun getLastUpdateContent() : Long {
        // Returns 0 when no update time was ever saved.
        return preference.getLong(LAST_UPDATE, 0L)
    }

    fun saveVpnConnectionLastStatus() {
        prefEditor.putBoolean(VPN_LAST_STATUS_IS_CONNECTED, AppVar.vpnConnectionLastStatusIsConnected)
        prefEditor.apply()
    }

    fun getVpnConnectionLastStatus() {
        // Writes into AppVar instead of returning a value, and sets false when nothing was saved.
        AppVar.vpnConnectionLastStatusIsConnected = preference.getBoolean(
            VPN_LAST_STATUS_IS_CONNECTED, false)
    }

    fun saveLastUsedServerId(serverId: String) {
        prefEditor.putString(LAST_USED_SERVER_ID, serverId)
        prefEditor.apply()
    }

    fun getLastUsedServerId() : String {
        // Falls back to the default server. The non-null default keeps the !! from throwing.
        return preference.getString(LAST_USED_SERVER_ID, VPNServers.DEFAULT_SERVER_ID)!!
    }

    fun saveLoggedSubscriber(s: String) {
        prefEditor.putString(LOGGED_USER, s)
        prefEditor.apply()
    }

    fun getLoggedSubscriber() : String {
        // Returns the fixed fallback string when no subscriber was saved.
        return preference.getString(LOGGED_USER, "0|||||never")!!
    }

    // Each server is stored as one line: id, location, flag URL, ovpn file, username, password,
    //  min speed, availability URL, availability
    fun saveServers() {
        val servers = VPNServers.getServers()

        var i = 1

        // Keys are 1-based: the entry at list index i - 1 goes under server_i. When the username
        // is null or blank, username and password are both written as the text null, which
        // VPNServers.addServer turns back into null. A missing availability URL is written the
        // same way, and availability is always saved as unknown.
        while (i <= servers.size) {
            prefEditor.putString(SERVER + "_" + i, servers[i - 1].id
                    + ", " + servers[i - 1].location
                    + ", " + servers[i - 1].flagUrl
                    + ", " + servers[i - 1].oVpnFile
                    + ", " +
                    (if (servers[i - 1].oVpnUsername == null
                        || servers[i - 1].oVpnUsername!!.isBlank())
                        "null, null, "
                    else
                        servers[i - 1].oVpnUsername + ", " + servers[i - 1].oVpnPassword + ", ")
                    + servers[i - 1].minSpeed
                    + ", " +
                    (if (servers[i - 1].availabilityUrl == null
                        || servers[i - 1].availabilityUrl!!.isBlank())
                        "null, "
                    else
                        servers[i - 1].availabilityUrl + ", ")
                    + "unknown"
            ).apply {
                // Calls the editor's apply() inside Kotlin's apply scope, so each server line is
                // committed as soon as it is written.
                apply()
            }
            i += 1
        }
    }

    // Loads the saved servers into VPNServers and returns how many were found
    fun getServers() : Int {
        var i = 0

        do {
            i += 1
            // The first absent or empty key ends the scan: with server_1 and server_2 stored and
            // no server_3, this returns 2.
            if (preference.getString(SERVER + "_" + i, "") == "")
                return i - 1
            MyLogger.i("Main Thread | SharedPreference | getServers() " +
                    SERVER + "_" + i + " : " + preference.getString(SERVER + "_" + i, ""))
            // Splitting on comma-space must give nine parts, in the field order saveServers writes
            // them.
            val serverParts = preference.getString(SERVER + "_" + i, "")!!.split(", ")
            VPNServers.addServer(serverParts[0], serverParts[1], serverParts[2], serverParts[3],
                serverParts[4], serverParts[5], serverParts[6], serverParts[7], serverParts[8])
        } while (true)
    }

    fun clearServers() {
        var i = 0

        do {
            i += 1
            // Stops at the first missing index, so keys are removed from server_1 upward until a
            // gap is found.
            if (preference.getString(SERVER + "_" + i, "") == "")
                return
            prefEditor.remove(SERVER + "_" + i).apply()
        } while (true)
    }
}
