/*
 * Runs the main VPN screen: it binds the hosting activity's views, restores the last used server,
 * polls server availability and turns the OpenVPN tunnel on or off. onViewCreated calls
 * initializeAll, which wires the views, picks the server, starts the availability loop and syncs
 * the button with the service's current status. It also refreshes the server list when the last
 * refresh is older than the interval. A button tap passes subscription and availability checks,
 * then goes through prepareVpn, the system VPN consent, onActivityResult and startVpn, which hands
 * the .ovpn text to OpenVpnApi. Status and traffic counters arrive as local "connectionState"
 * broadcasts between onResume and onPause, and the shared vpnStarted flag decides whether a tap
 * connects or asks to disconnect.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide

import de.blinkt.openvpn.OpenVpnApi
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.OpenVPNThread
import de.blinkt.openvpn.core.VpnStatus

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayList

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.models.Server
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.ServerAvailabilityJsonCoroutine
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.SftpCoroutine
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UpdateServersListCoroutine
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.domain_layer.Network
import net.cydelor.bestvpn.ui_layer.interfaces.ChangeServer

/**
 * Implements ChangeServer so the activity can push a newly picked server into newServer, and acts
 * as the click listener of vpnBtn only.
 */
class MainFragment : Fragment(), View.OnClickListener, ChangeServer {
    private lateinit var myActivity: MainActivity

    /**
     * Set true by startVpn and by a CONNECTED status, and false by stopVpn and a DISCONNECTED
     * status; onClick and newServer read it to choose between connecting and confirming a
     * disconnect.
     */
    private var vpnStarted: Boolean = false
    private lateinit var serverStatusView: LinearLayout
    private lateinit var versionTv: TextView
    private lateinit var selectedServerIcon: ImageView
    private lateinit var selectedServerName: TextView
    private lateinit var minimumSpeedTv: TextView
    lateinit var availableConnectionsTv: TextView
    private lateinit var subscriptionTv: TextView
    private lateinit var mailAddressTv: TextView
    private lateinit var deviceIdentifierTv: TextView
    private lateinit var lastPacketReceiveTv: TextView
    private lateinit var byteInTv: TextView
    private lateinit var byteOutTv: TextView
    private lateinit var durationTv: TextView
    lateinit var server: Server
    lateinit var logTv: TextView
    lateinit var vpnBtn: Button
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * availability loop's runnables run on that thread.
     */
    val handler = Handler()
    private lateinit var checkServersAvailabilityLoop: Runnable
    /**
     * Values are in milliseconds; for example 1000 * 60 * 60 * 24 is 86,400,000 ms.
     */
    private val intervals = arrayOf(
        1000 * 60 * 60 * 24,    // every 24h
        1000 * 60 * 60,         // every 60min
        1000 * 60 * 10,         // every 10min
        1000 * 60 * 5,          // every 5min
        1000 * 60 * 2,          // every 2min
        1000 * 60 * 1)          // every 1min

    /**
     * Fixed to the first entry, 86,400,000 ms, and used as the minimum age of the last server-list
     * refresh.
     */
    private val interval = intervals[0]

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_main, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        initializeAll()
    }

    /**
     * Views are looked up through the activity rather than the fragment's own view, so each id
     * must be reachable from the activity's hierarchy.
     */
    private fun initializeAll() {
        MyLogger.v("Main Thread | Initialize MainFragment")
        myActivity = (activity as MainActivity)
        // Registering here is what routes server picks made elsewhere in the activity to
        // newServer.
        myActivity.changeServer = this
        versionTv = myActivity.findViewById(R.id.tv_version)
        serverStatusView = myActivity.findViewById(R.id.serverStatus)
        selectedServerIcon = myActivity.findViewById(R.id.selectedServerIcon)
        selectedServerName = myActivity.findViewById(R.id.selectedServerName)
        minimumSpeedTv = myActivity.findViewById(R.id.minimum_speed_tv)
        availableConnectionsTv = myActivity.findViewById(R.id.available_connections_tv)
        subscriptionTv = myActivity.findViewById(R.id.subscription_tv)
        mailAddressTv = myActivity.findViewById(R.id.mail_address_tv)
        deviceIdentifierTv = myActivity.findViewById(R.id.device_identifier_tv)
        durationTv = myActivity.findViewById(R.id.durationTv)
        lastPacketReceiveTv = myActivity.findViewById(R.id.lastPacketReceiveTv)
        byteInTv = myActivity.findViewById(R.id.byteInTv)
        byteOutTv = myActivity.findViewById(R.id.byteOutTv)
        logTv = myActivity.findViewById(R.id.logTv)
        vpnBtn = myActivity.findViewById(R.id.vpnBtn)
        vpnBtn.setOnClickListener(this)
        myActivity.legalTv.visibility = View.VISIBLE
        updateSelectedServer()
        AppVar.preference.getVpnConnectionLastStatus()
        // Pushes the service's current status through setStatus, so the button text and vpnStarted
        // match a tunnel that was already up before this screen was created.
        isServiceRunning()
        VpnStatus.initLogCache(myActivity.cacheDir)
        updateScreenDetails()
        // While a tunnel is up, the server-list refresh below is skipped.
        if (vpnStarted) return
        val localNow = DateTime.localNow()

        // refresh the online servers list at most once per interval
        MyLogger.v("Main Thread | Check last UpdateContent : ${AppVar.myApp.timeFormatter.format(AppVar.preference.getLastUpdateContent())} GMT")
        MyLogger.v("Main Thread |  compare to now : ${AppVar.myApp.timeFormatter.format(localNow)} GMT")
        MyLogger.v("Main Thread |  will execute the UpdateContent only if last one was at least 24h ago")
        // With the last refresh at time T, a check at T plus 25h finds T below now minus 24h and
        // refreshes; a check at T plus 23h does not. The timestamp is saved as soon as
        // updateServersList returns, not on a confirmed result.
        if (AppVar.preference.getLastUpdateContent() < localNow - interval) {
            MyLogger.v("Main Thread | Get online VPN Servers list & conf")
            UpdateServersListCoroutine.updateServersList(myActivity)
            AppVar.preference.saveLastUpdateContent(localNow)
        }
        else {
            MyLogger.v("Main Thread | No Update to do, last done less than 24h ago")
        }
    }
    /**
     * Scans for the server whose id matches the saved id; when several match, the last one in the
     * loop wins, and with no match the index stays 0 so the first server is used.
     */
    fun updateSelectedServer() {
        // get list of servers stored in array
        val servers = myActivity.servers
        val defaultServerId = AppVar.preference.getLastUsedServerId()
        var serverSelect = 0
        for (server in myActivity.servers) {
            // match the server id saved in preference for this user device
            if (server.id == defaultServerId) {
                serverSelect = servers.indexOf(server)
            }
        }
        // Requires a non-empty server list, since index 0 is read even when nothing matched.
        val defaultServer = servers[serverSelect]

        // fill the screen with selected server
        updateCurrentServer(defaultServer)

        // check for availability of all servers
        checkServersAvailability(myActivity)
    }

    /**
     * Builds a runnable that first runs 250 ms later and then reposts itself every 60,000 ms. Each
     * run hands every server with a non-null availabilityUrl, together with this fragment, to
     * ServerAvailabilityJsonCoroutine. Each call replaces the stored runnable that onDestroy
     * removes.
     */
    fun checkServersAvailability(myActivity: MainActivity) {
        checkServersAvailabilityLoop = object : Runnable {
            override fun run() {
                for (myServer in myActivity.servers){
                    // check VPN server availability
                    if (myServer.availabilityUrl != null) {
                        ServerAvailabilityJsonCoroutine.updateAvailability(
                            myServer,
                            this@MainFragment,
                            myActivity
                        )
                    }
                }
                // repeat every minute
                handler.postDelayed(this, 1000 * 60)
            }
        }
        handler.postDelayed(checkServersAvailabilityLoop, 250)
    }

    /**
     * A subscriptionEndDate equal to "1899-01-01" is shown as no subscription rather than as a
     * date.
     */
    fun updateScreenDetails() {
        versionTv.text = AppVar.appVerName
        deviceIdentifierTv.text = "device: ${AppVar.subscriberAndroidID}"
        mailAddressTv.text = "mail: ${AppVar.subscriberMail}"
        subscriptionTv.text =
            if (AppVar.subscriptionEndDate != "1899-01-01") "until: ${AppVar.subscriptionEndDate}"
            else "no subscription found"
    }

    /**
     * A tap while disconnected passes three gates in order: a guest goes to guestFragment, an end
     * date earlier than the online date goes to purchaseFragment, and an availability of "0" only
     * shows a toast. Both dates are strings, so they are compared character by character. A tap
     * while started always asks for confirmation before stopping.
     */
    override fun onClick(v: View) {
        if (v.id == R.id.vpnBtn) {
            if (!vpnStarted) {
                if (AppVar.subscriberLogged) {
                    if (AppVar.subscriptionEndDate >= DateTime.onlineDate())
                        if (server.availability != "0") prepareVpn()
                        else showToast("No connection currently available, choose another server or wait someone disconnect")
                    else myActivity.replaceFragment(myActivity.purchaseFragment)
                } else myActivity.replaceFragment(myActivity.guestFragment)
            } else {
                confirmDisconnect()
            }
        }
    }

    private fun confirmDisconnect() {
        val builder = AlertDialog.Builder(myActivity)
        builder.setMessage(myActivity.getString(R.string.connection_close_confirm))
        builder.setPositiveButton(myActivity.getString(R.string.yes)) { _, _ -> stopVpn() }
        builder.setNegativeButton(myActivity.getString(R.string.no)) { _, _ -> }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * VpnService.prepare returns null once the user has already granted VPN consent, so the tunnel
     * starts at once. Otherwise the system consent screen opens with request code 1 and
     * onActivityResult continues.
     */
    private fun prepareVpn() {
        if (!vpnStarted) {
            if (getInternetStatus()) {
                val intent = VpnService.prepare(context)
                if (intent != null) {
                    startActivityForResult(intent, 1)
                } else {
                    startVpn()
                }
            } else {
                showToast("you have no internet connection !!")
            }
        }
    }

    /**
     * The flag and button are reset only after OpenVPNThread.stop returns; if it throws, they stay
     * unchanged and only the stack trace is printed. A later DISCONNECTED broadcast resets them
     * through setStatus as well.
     */
    private fun stopVpn() {
        try {
            OpenVPNThread.stop()
            AppVar.vpnConnectionLastStatusIsConnected = false
            status("disconnected")
            vpnStarted = false

            showToast("Successfully Disconnected")

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any RESULT_OK delivered to this fragment starts the
        // VPN.
        if (resultCode == Activity.RESULT_OK){
            startVpn()
        } else {
            showToast("Permission Deny !! ")
        }
    }

    private fun getInternetStatus(): Boolean {
        return Network.isOnline()
    }

    private fun isServiceRunning() {
        setStatus(OpenVPNService.getStatus())
    }

    /**
     * Reads the server's .ovpn file from AppVar.ovpnFilesDir and passes its text, with the
     * server's location and credentials, to OpenVpnApi. If the file is missing, it asks
     * SftpCoroutine to fetch it and returns without setting vpnStarted, so the user must tap
     * again. IO and remote failures reset the button to disconnected.
     */
    private fun startVpn() {
        try {
            // .ovpn file
            val conf: File = File(AppVar.ovpnFilesDir, server.oVpnFile)
            if (!conf.exists()) {
                status("disconnected")
                Toast.makeText(context, "no script, wait and retry", Toast.LENGTH_SHORT).show()
                val filesToUpdate: ArrayList<String> = ArrayList()
                filesToUpdate.add(server.oVpnFile)
                SftpCoroutine.mySFTPCoroutine(filesToUpdate, myActivity)
                return
            }

            status("connecting")

            // Each line is appended with a trailing newline, so a file with two lines becomes
            // their text separated and ended by "\n". br.use closes the reader and the underlying
            // stream even if reading throws.
            val input = FileInputStream(conf)
            val br = BufferedReader(InputStreamReader(input))
            var config = ""
            var line: String?
            br.use {
                while (true) {
                    line = br.readLine()
                    if (line == null) break
                    config += "${line}\n"
                }
            }
            OpenVpnApi.startVpn(context, config, server.location, server.oVpnUsername, server.oVpnPassword)

            logTv.text = "Connecting..."
            // Set as soon as the start call returns, before any CONNECTED broadcast arrives, so a
            // tap during connecting already leads to the disconnect dialog.
            vpnStarted = true
        } catch (e: IOException) {
            e.printStackTrace()
            status("disconnected")
            showToast("Unable to start the VPN: $e")
        } catch (e: RemoteException) {
            e.printStackTrace()
            status("disconnected")
            showToast("Unable to start the VPN: $e")
        }
    }

    /**
     * Status change with corresponding vpn connection status
     *
     * @param connectionState
     * use those values when updating from broadcast
     */
    private fun setStatus(connectionState: String?) {
        // A null state clears only the connected flag and leaves the button alone, and states not
        // listed below are ignored. WAIT, NONETWORK and AUTH change only the log text, not the
        // button or vpnStarted.
        if (connectionState != null)
            when (connectionState) {
                "DISCONNECTED" -> {
                    AppVar.vpnConnectionLastStatusIsConnected = false
                    status("disconnected")
                    vpnStarted = false
                    OpenVPNService.setDefaultStatus()
                    logTv.text = ""
                }
                "CONNECTED" -> {
                    if (!AppVar.vpnConnectionLastStatusIsConnected) {
                        AppVar.vpnConnectionLastStatusIsConnected = true
                    }
                    vpnStarted = true
                    status("connected")
                    logTv.text = ""
                }
                "WAIT" -> logTv.text = "waiting for server connection!!"
                "NONETWORK" -> logTv.text = "No network connection"
                "AUTH" -> logTv.text = "server authenticating!!"
                "RECONNECTING" -> {
                    status("connecting")
                    logTv.text = "Reconnecting..."
                }
            }
        else {
                AppVar.vpnConnectionLastStatusIsConnected = false
            }
    }

    /**
     * Change button background color and text
     *
     * @param status
     */
    fun status(status: String) {
        // Maps a status key to the button's text and background, and an unknown key leaves the
        // button unchanged. The three branches that use requireContext throw if the fragment is
        // not attached.
        when (status) {
            "invalidDevice" -> {
                vpnBtn.text = "Invalid Device"
                vpnBtn.setBackgroundResource(R.drawable.button_tocheck)
            }
            "disconnected" -> {
                vpnBtn.text = requireContext().getString(R.string.connect)
                vpnBtn.setBackgroundResource(R.drawable.button_disconnected)
            }
            "connecting" -> {
                vpnBtn.text = requireContext().getString(R.string.connecting)
                vpnBtn.setBackgroundResource(R.drawable.button_connecting)
            }
            "connected" -> {
                vpnBtn.text = requireContext().getString(R.string.disconnect)
                vpnBtn.setBackgroundResource(R.drawable.button_connected)
            }
            "loading" -> {
                vpnBtn.text = "Loading.."
                vpnBtn.setBackgroundResource(R.drawable.button_tocheck)
            }
            "authenticationCheck" -> {
                vpnBtn.text = "Authentication \n Checking..."
                vpnBtn.setBackgroundResource(R.drawable.button_tocheck)
            }
            "tryDifferentServer" -> {
                vpnBtn.text = "Try Different\nServer"
                vpnBtn.setBackgroundResource(R.drawable.button_tocheck)
            }
        }
    }

    //Receive broadcast message
    private var broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(
            context: Context,
            intent: Intent
        ) {
            try {
                // State and counters sit in separate try blocks, so a failure while applying the
                // state does not stop the counters from updating.
                setStatus(intent.getStringExtra("state"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                var duration: String? = intent.getStringExtra("duration")
                var lastPacketReceive: String? = intent.getStringExtra("lastPacketReceive")
                var byteIn: String? = intent.getStringExtra("byteIn")
                var byteOut: String? = intent.getStringExtra("byteOut")
                // Missing extras get defaults, so a broadcast that carries only a state shows
                // "Duration: 00:00:00" and "Packet Received: 0 second ago".
                if (duration == null) duration = "00:00:00"
                if (lastPacketReceive == null) lastPacketReceive = "0"
                if (byteIn == null) byteIn = " "
                if (byteOut == null) byteOut = " "
                updateConnectionStatus(duration, lastPacketReceive, byteIn, byteOut)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun updateConnectionStatus(
        duration: String,
        lastPacketReceive: String,
        byteIn: String,
        byteOut: String
    ) {
        durationTv.text = "Duration: $duration"
        lastPacketReceiveTv.text = "Packet Received: $lastPacketReceive second ago"
        byteInTv.text = "Bytes In: $byteIn"
        byteOutTv.text = "Bytes Out: $byteOut"
    }

    private fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
    /**
     * A minSpeed of "unknown" hides the speed and connections panel with INVISIBLE, which keeps
     * its space in the layout.
     */
    private fun updateCurrentServer(myServer: Server){
        server = myServer
        Glide.with(AppVar.myAppContext).load(server.flagUrl).into(selectedServerIcon)
        selectedServerName.text = server.location
        if (server.minSpeed != "unknown") {
            serverStatusView.visibility = View.VISIBLE
            minimumSpeedTv.text = getString(R.string.vpn_minimum_speed)+" "+server.minSpeed
            availableConnectionsTv.text = getString(R.string.available_vpn_connections)+" "+server.availability
        }
        else serverStatusView.visibility = View.INVISIBLE

    }
    /**
     * The dialog does not block, so the second check still sees vpnStarted as true and skips the
     * update. The server then changes only if the user confirms, after stopVpn has cleared the
     * flag.
     */
    override fun newServer(server: Server) {
        if (vpnStarted) confirmDisconnectOnChange(server)
        // if not connected, just change the server
        if (!vpnStarted) updateCurrentServer(server)
    }

    private fun confirmDisconnectOnChange(myServer: Server) {
        val builder = AlertDialog.Builder(myActivity)
        builder.setMessage(myActivity.getString(R.string.connection_close_confirm_on_change))
        builder.setPositiveButton(myActivity.getString(R.string.yes)) { _, _ ->
            stopVpn()
            updateCurrentServer(myServer)
        }
        builder.setNegativeButton(myActivity.getString(R.string.no)) { _, _ -> }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    override fun onResume() {
        super.onResume()
        AppVar.preference.getVpnConnectionLastStatus()

        // The receiver is registered only while resumed, so broadcasts sent while the fragment is
        // paused are not received.
        LocalBroadcastManager.getInstance(myActivity).registerReceiver(
            broadcastReceiver,
            IntentFilter("connectionState")
        )
    }

    override fun onPause() {
        // keep in memory the status of vpnBtn before stopping (can reset after return on screen)
        AppVar.preference.saveVpnConnectionLastStatus()
        LocalBroadcastManager.getInstance(myActivity).unregisterReceiver(broadcastReceiver)
        super.onPause()
    }
    override fun onStop() {
        // keep in memory the status of vpnBtn before stopping (can reset after return on screen)
        AppVar.preference.saveVpnConnectionLastStatus()
        // This saved id is the one updateSelectedServer matches on the next creation; server must
        // already be set, which initializeAll does.
        AppVar.preference.saveLastUsedServerId(server.id)
        super.onStop()
    }
    override fun onDestroy() {
        // Removes the pending availability runnable so it stops reposting itself after the
        // fragment is destroyed.
        handler.removeCallbacks(checkServersAvailabilityLoop)
        super.onDestroy()
    }
}
