/*
 * Supplies the current time either from the device clock or from an NTP query, formatted with the
 * app's shared time and date formatters. Each online call sends its own query.
 */
package net.cydelor.bestvpn.domain_layer

import android.os.StrictMode

import java.net.InetAddress
import java.util.Date

import net.cydelor.bestvpn.AppVar

import org.apache.commons.net.ntp.NTPUDPClient

object DateTime {
    fun localNow(): Long {
        return System.currentTimeMillis()
    }

    fun localTime(): String {
        return AppVar.myApp.timeFormatter.format(localNow())
    }

    // Queries the NTP server and parses the transmit time out of the response message
    private fun onlineDateTime(): Long {
        // Permitting everything in the calling thread's StrictMode policy lets the blocking
        // network query run even on the main thread, and the policy stays set for that thread
        // afterwards.
        val policy: StrictMode.ThreadPolicy =
            StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        val timeInfo = NTPUDPClient().getTime(InetAddress.getByName("time.nist.gov"))

        // Takes the text after the last xmitTime: up to the first dot, and Date.parse turns it
        // into epoch milliseconds.
        return Date.parse(
            (timeInfo.message.toString().substringAfterLast("xmitTime:")).substringBefore("."))
    }

    fun onlineTime(): String {
        return AppVar.myApp.timeFormatter.format(onlineDateTime())
    }

    fun onlineDate(): String {
        return AppVar.myApp.dateFormatter.format(onlineDateTime())
    }
}
