/*
 * Robolectric tests of the tunnel screen. They cover the drawer and server choice, the connect
 * path gated by availability, VPN consent and the .ovpn file, how each reported tunnel state sets
 * the button and the status lines, and disconnecting. report() plays the engine by sending the
 * same local "connectionState" broadcast that OpenVPNService.report sends. answer() checks and
 * clicks the latest AlertDialog. Both idle 200 ms, so receivers and click handlers have run before
 * the asserts. Files written under stubsRun supply the availability answer (http/vpnAvailability)
 * and the server file (sftp/us0.ovpn).
 */
package net.cydelor.bestvpn

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import de.blinkt.openvpn.core.OpenVPNService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TunnelTest : AppTest() {

    // What the OpenVPN engine reports to the app
    private fun report(activity: MainActivity, state: String?, vararg extras: Pair<String, String>) {
        // state may be null, and each pair in extras becomes one more string extra, as the
        // CONNECTED counters use.
        val intent = Intent("connectionState").putExtra("state", state)
        extras.forEach { intent.putExtra(it.first, it.second) }
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
        idle(200)
    }

    private fun button(activity: MainActivity) = activity.findViewById<Button>(R.id.vpnBtn)

    private fun assertButton(activity: MainActivity, text: String, background: Int) {
        assertEquals(text, button(activity).text.toString())
        // createdFromResId names the drawable resource the background came from, so the button
        // state is checked by resource rather than by pixels.
        assertEquals(background, shadowOf(button(activity).background).createdFromResId)
    }

    private fun answer(message: String, which: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // which is a DialogInterface.BUTTON_* constant; in these tests NEGATIVE keeps the current
        // state and POSITIVE carries out the change.
        dialog.getButton(which).performClick()
        idle(200)
    }

    private fun availability(activity: MainActivity, free: String) {
        File(stubsRun, "http").mkdirs()
        File(stubsRun, "http/vpnAvailability").writeText("{\"availability\": \"$free\"}")
        // Advancing the main looper clock by 61 seconds brings timed work queued there due, then
        // waitFor polls until the label shows the new value, e.g. free "3" gives "Available
        // connections: 3".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        waitFor("availability $free") { text(activity, R.id.available_connections_tv) == "Available connections: $free" }
    }

    @Test
    fun drawerOpensClosesAndShowsTheChosenServer() {
        // Values are positional, so they must follow the table's column order; '10 Mbps' and
        // 'unknown' later appear as the France row's speed and availability labels.
        sql("INSERT INTO vpn_servers VALUES ('fr1', 'France', 'https://flagcdn.com/40x30/fr.png', 'fr1.ovpn', " +
            "NULL, NULL, '10 Mbps', NULL, 'unknown')")
        val activity = start(refreshServers = true)
        waitFor("servers list update") { text(activity, R.id.logTv) == "Servers' list updated" }
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)

        // the drawer slides on each drawn frame
        fun tapMenu() {
            click(activity, R.id.navbar_right)
            // The drawer only moves when computeScroll runs, so ten 100 ms idles, each followed by
            // a computeScroll, carry the slide to its end.
            repeat(10) { idle(100); drawer.computeScroll() }
        }
        tapMenu()
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        tapMenu()
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        val rows = activity.findViewById<RecyclerView>(R.id.serverListRv)
        fun tapRow(index: Int) {
            // Layout is redone on each tap so the rows exist; row 0 is United States and row 1 is
            // France.
            rows.measure(0, 0)
            rows.layout(0, 0, 500, 2000)
            rows.getChildAt(index).performClick()
            idle(1000)
        }
        tapRow(1)
        assertEquals("France", text(activity, R.id.selectedServerName))
        assertEquals("Minimum speed: 10 Mbps", text(activity, R.id.minimum_speed_tv))
        assertEquals("Available connections: unknown", text(activity, R.id.available_connections_tv))

        // With the tunnel reported CONNECTED, picking another row asks for confirmation; NEGATIVE
        // keeps France, and POSITIVE switches the server and sets the button back to Connect.
        report(activity, "CONNECTED")
        tapRow(0)
        answer("Changing the server disconnects the VPN. Continue?", DialogInterface.BUTTON_NEGATIVE)
        assertEquals("France", text(activity, R.id.selectedServerName))
        tapRow(0)
        answer("Changing the server disconnects the VPN. Continue?", DialogInterface.BUTTON_POSITIVE)
        assertEquals("United States", text(activity, R.id.selectedServerName))
        assertButton(activity, "Connect", R.drawable.button_disconnected)
    }

    @Test
    fun connectFollowsTheSubscriptionTheAvailabilityAndTheServerFile() {
        File(stubsRun, "sftp").mkdirs()
        File(stubsRun, "sftp/us0.ovpn").writeText("remote us0.example 1194\n")
        // Each gate is checked in turn. Zero availability gives a toast, refused consent gives a
        // toast, and the first accepted try comes before us0.ovpn is in ovpnFilesDir, so it shows
        // "no script". Only the try after the file exists ends with status CONNECTED.
        val activity = loggedIn("2099-06-30")
        availability(activity, "0")
        click(activity, R.id.vpnBtn)
        assertEquals("No connection currently available, choose another server or wait someone disconnect",
            ShadowToast.getTextOfLatestToast())

        availability(activity, "3")
        click(activity, R.id.vpnBtn)
        consent(activity, Activity.RESULT_CANCELED)
        assertEquals("Permission Deny !! ", ShadowToast.getTextOfLatestToast())

        click(activity, R.id.vpnBtn)
        consent(activity, Activity.RESULT_OK)
        assertEquals("no script, wait and retry", ShadowToast.getTextOfLatestToast())
        assertButton(activity, "Connect", R.drawable.button_disconnected)
        // waitFor polls because the file appears only after the click has returned.
        waitFor("us0.ovpn") { File(AppVar.ovpnFilesDir, "us0.ovpn").exists() }

        click(activity, R.id.vpnBtn)
        consent(activity, Activity.RESULT_OK)
        assertEquals("CONNECTED", OpenVPNService.getStatus())
        assertButton(activity, "Disconnect", R.drawable.button_connected)
    }

    @Test
    fun tunnelStatesDriveTheButtonAndTheLines() {
        val activity = start()

        // Each intermediate state only rewrites logTv; the button text is checked after
        // RECONNECTING, which leaves it at Connecting.
        report(activity, "WAIT")
        assertEquals("waiting for server connection!!", text(activity, R.id.logTv))
        report(activity, "AUTH")
        assertEquals("server authenticating!!", text(activity, R.id.logTv))
        report(activity, "NONETWORK")
        assertEquals("No network connection", text(activity, R.id.logTv))
        report(activity, "RECONNECTING")
        assertEquals("Reconnecting...", text(activity, R.id.logTv))
        assertButton(activity, "Connecting", R.drawable.button_connecting)

        // The four extras fill the four counters, e.g. lastPacketReceive "3" becomes "Packet
        // Received: 3 second ago", and logTv is cleared.
        report(activity, "CONNECTED", "duration" to "00:01:02", "lastPacketReceive" to "3", "byteIn" to "1.2 kB", "byteOut" to "800 B")
        assertButton(activity, "Disconnect", R.drawable.button_connected)
        assertEquals("", text(activity, R.id.logTv))
        assertEquals(listOf("Duration: 00:01:02", "Packet Received: 3 second ago", "Bytes In: 1.2 kB", "Bytes Out: 800 B"),
            listOf(R.id.durationTv, R.id.lastPacketReceiveTv, R.id.byteInTv, R.id.byteOutTv).map { text(activity, it) })

        report(activity, "DISCONNECTED")
        assertButton(activity, "Connect", R.drawable.button_disconnected)
        // DISCONNECTED sets the duration line back to zero.
        assertEquals("Duration: 00:00:00", text(activity, R.id.durationTv))
    }

    @Test
    fun disconnectAsksThenStopsTheTunnel() {
        val activity = connected()
        assertButton(activity, "Disconnect", R.drawable.button_connected)

        click(activity, R.id.vpnBtn)
        // Declining leaves the tunnel up, so the button stays on Disconnect.
        answer("Do you want to disconnect the VPN?", DialogInterface.BUTTON_NEGATIVE)
        assertButton(activity, "Disconnect", R.drawable.button_connected)

        click(activity, R.id.vpnBtn)
        answer("Do you want to disconnect the VPN?", DialogInterface.BUTTON_POSITIVE)
        assertEquals("Successfully Disconnected", ShadowToast.getTextOfLatestToast())
        assertButton(activity, "Connect", R.drawable.button_disconnected)
        // The expected status is null rather than DISCONNECTED; among OpenVPNService's methods,
        // only setDefaultStatus sets it to null.
        assertEquals(null, OpenVPNService.getStatus())
    }
}
