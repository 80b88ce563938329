/*
 * Checks whether the device can reach the internet and how strong the signal of the active network
 * is. isOnline answers with one ping. isOnlineGoodEnough first requires a signal level of at least
 * 1 and only then pings. checkSignalLevel reports the Wi-Fi or mobile level of whichever network
 * is active. checkNetworkInDetails logs the same readings plus the per-network connection state.
 * All system services come from AppVar.myAppContext, so it must be set before any of these calls.
 */
package net.cydelor.bestvpn.domain_layer

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import android.util.Log
import java.io.IOException
import net.cydelor.bestvpn.AppVar

object Network {

    fun isOnline():Boolean {
        return isConnectedToInternet()
    }
    /**
     * The && order means the ping only runs when the signal check passes, so a weak or missing
     * signal returns false without starting a process.
     */
    fun isOnlineGoodEnough():Boolean {
        return isInternetSignalGoodEnough() && isConnectedToInternet()
    }

    /**
     * Blocks the calling thread until the ping process exits. "-c 1" sends a single packet, and
     * exit code 0 means a reply came back. If the process cannot be started or the wait is
     * interrupted, the result is false.
     */
    private fun isConnectedToInternet(): Boolean {
        val runtime = Runtime.getRuntime()
        return try {
            // The target address comes from the system property bestvpn.pingAddress, with a
            // built-in default when that property is unset.
            val ipProcess = runtime.exec("/system/bin/ping -c 1 ${System.getProperty("bestvpn.pingAddress", "8.8.8.8")}")
            val exitValue = ipProcess.waitFor()
            exitValue == 0
        } catch (e: IOException) {
            e.printStackTrace()
            false
        } catch (e: InterruptedException) {
            e.printStackTrace()
            false
        }
    }

    private fun isInternetSignalGoodEnough():Boolean {
        // A level of -1 (no active Wi-Fi or mobile network) and a level of 0 both count as not
        // good enough.
        return checkSignalLevel() >= 1
    }

    /**
     * Returns the level of the active network: 0 to 4 for Wi-Fi (five buckets), the telephony
     * level for mobile, and -1 when the active network is of another type or there is none.
     */
    fun checkSignalLevel():Int {
        val connectivityManager = AppVar.myAppContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wm = AppVar.myAppContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val tm = AppVar.myAppContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val currentNetwork = connectivityManager.activeNetwork
        val wifiSignal = WifiManager.calculateSignalLevel(wm.connectionInfo.rssi, 5)
        // When the telephony service has no signal reading, the mobile level becomes -1.
        val mobileSignal = tm.signalStrength?.level ?: -1
        var signal = -1
        // Only the network equal to activeNetwork can set the result; every other listed network
        // is skipped. For example, a phone on Wi-Fi with mobile data also up returns the Wi-Fi
        // level.
        for (network in connectivityManager.allNetworks) {
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if (networkInfo != null) {
                if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    if(network == currentNetwork){
                        signal = wifiSignal
                    }
                }
                if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    if(network == currentNetwork){
                        signal = mobileSignal
                    }
                }
            }
        }
        return signal
    }
    /**
     * Logs the same lookup as checkSignalLevel, together with per-type connection flags, the
     * active network's name and the signal strength taken from its capabilities.
     */
    private fun checkNetworkInDetails() {
        val connectivityManager = AppVar.myAppContext.getSystemService(ConnectivityManager::class.java)
        val wm = AppVar.myAppContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val tm = AppVar.myAppContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val currentNetwork = connectivityManager.activeNetwork
        val caps = connectivityManager.getNetworkCapabilities(currentNetwork)
        val dbm = caps?.signalStrength
        val wifiSignal = WifiManager.calculateSignalLevel(wm.connectionInfo.rssi, 5)
        val mobileSignal = tm.signalStrength?.level ?: -1
        var connectedToWifi = false
        var connectedToMobile = false
        var signal = -1
        var currentNetworkName = "no network"
        for (network in connectivityManager.allNetworks) {
            val networkInfo = connectivityManager.getNetworkInfo(network)
            if(networkInfo != null){
                if(networkInfo.type==ConnectivityManager.TYPE_WIFI){
                    // The flag is OR-ed across the loop, so once any Wi-Fi network reports
                    // connected it stays true.
                    connectedToWifi = connectedToWifi or networkInfo.isConnected
                    Log.d("EI-SC_LOGS", " Wifi connected: $connectedToWifi")
                    Log.d("EI-SC_LOGS", " Wifi networkID: $network")
                    Log.d("EI-SC_LOGS", " Wifi signal: ${wifiSignal}")
                    Log.d("EI-SC_LOGS", " ")
                    if(network == currentNetwork){
                        signal = wifiSignal
                        currentNetworkName = "wifi"
                    }
                }
                if(networkInfo.type==ConnectivityManager.TYPE_MOBILE){
                    connectedToMobile = connectedToMobile or networkInfo.isConnected
                    Log.d("EI-SC_LOGS", " Mobile connected: $connectedToMobile")
                    Log.d("EI-SC_LOGS", " Mobile networkID: $network")
                    Log.d("EI-SC_LOGS", " Mobile signal: $mobileSignal")
                    Log.d("EI-SC_LOGS", " ")
                    if(network == currentNetwork){
                        signal = mobileSignal
                        currentNetworkName = "mobile data"
                    }
                }
            }
        }
        // This value comes from the active network's connection state, not from a ping.
        Log.d("EI-SC_LOGS", " Online : ${isNetworkOnline()}")
        Log.d("EI-SC_LOGS", " Signal : $signal  (0 - 4 ; -1 if no network)")
        Log.d("EI-SC_LOGS", " Current network: $currentNetworkName")
        // signal strength reported by the capabilities of the active network
        Log.d("EI-SC_LOGS", " Signal strength: $dbm")
    }

    /**
     * Returns true only when an active network exists and reports itself connected. No
     * reachability test is made.
     */
    private fun isNetworkOnline(): Boolean {
        val connectivityManager = AppVar.myAppContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return activeNetwork!=null && activeNetwork.isConnected
    }

}
