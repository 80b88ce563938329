/*
 * Holds process-wide mutable state in one object: the application, context, preference store and
 * file locations, the subscriber's fields and login inputs, the last VPN status and the chosen
 * purchase. Reading a lateinit field before it is assigned throws, so readers must run after
 * startup; the others start empty, zero or false.
 */
package net.cydelor.bestvpn

import android.content.Context
import java.io.File
import java.util.TimeZone
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference

// App-wide state, set at start by MainActivity and then by the coroutines and fragments
object AppVar {
    lateinit var myApp: App
    lateinit var myAppContext: Context
    lateinit var preference: SharedPreference
    lateinit var filesDir: File
    lateinit var ovpnFilesDir: File
    var packageName = ""
    var appVerCode = ""
    var appVerName = ""
    var dailyLogFilename = ""
    lateinit var dailyLogFile: File

    var subscriberAndroidID = ""
    var subscriberID = 0
    var subscriberMail = ""
    var subscriberPassword = ""
    var subscriptionEndDate = ""
    var subscriberLastLogin = ""
    var subscriberLogged = false
    /**
     * Taken from the device's default time zone id when the object is first used, not on each
     * read.
     */
    var subscriberTimeZone: String = TimeZone.getDefault().id
    var subscriberMailInput = ""
    var subscriberPasswordInput = ""

    var vpnConnectionLastStatusIsConnected = false

    var purchasedSubscription = 0
    var purchaseAmount = ""
    var paymentPartner = ""
}
