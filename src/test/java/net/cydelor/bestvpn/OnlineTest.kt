/*
 * Checks what the app shows and stores when it starts online: the main screen's labels, the
 * minimum-version check, the server-list refresh with its .ovpn downloads, and the availability
 * figure. Each test seeds the database, the SFTP folder, the HTTP file or the preferences, then
 * starts the activity. It then waits on a visible label or a line in the daily log.
 */
package net.cydelor.bestvpn

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OnlineTest : AppTest() {

    private fun drawerRows(activity: MainActivity): List<Pair<String, String>> {
        // The RecyclerView creates no child views until it has been measured and laid out. The 500
        // by 2000 box is tall enough for the rows these tests expect, and each row gives its
        // country and availability text.
        val drawer = activity.findViewById<RecyclerView>(R.id.serverListRv)
        drawer.measure(0, 0)
        drawer.layout(0, 0, 500, 2000)
        return (0 until drawer.childCount).map { drawer.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.countryTv).text.toString() to
                it.findViewById<TextView>(R.id.availabilityTv).text.toString()
        }
    }

    /**
     * Reads the whole daily log file on each call, so it can be polled inside waitFor.
     */
    private fun logHas(line: String) =
        File(AppVar.filesDir, AppVar.dailyLogFilename).readText().contains(line)

    @Test
    fun onlineShowsTheMainScreenWithItsDetails() {
        val activity = start()

        assertTrue(activity.supportFragmentManager.fragments.contains(activity.mainFragment))
        assertEquals("1.0.4", text(activity, R.id.tv_version))
        assertEquals("device: device-1", text(activity, R.id.device_identifier_tv))
        assertEquals("mail: ", text(activity, R.id.mail_address_tv))
        assertEquals("United States", text(activity, R.id.selectedServerName))
        assertEquals("Minimum speed: 2 Mbps", text(activity, R.id.minimum_speed_tv))
    }

    @Test
    fun versionCheckShowsTheUpdateScreenOnlyBelowTheMinimumVersion() {
        val activity = start()
        waitFor("version check") { logHas("This app is up to date, nothing more to do !!") }
        assertTrue(activity.supportFragmentManager.fragments.contains(activity.mainFragment))
        closeApp()

        // The minimum version is raised to 6, above the app's code, while the database refuses
        // both accounts. For 1.5 s the main screen stays.
        sql("UPDATE apps_versions SET app_minVerCode = 6")
        lockDatabase()
        val outdated = start()
        idle(1500)
        assertTrue(outdated.supportFragmentManager.fragments.contains(outdated.mainFragment))
        // Unlocking only the read-only account lets the version check succeed and find the app too
        // old.
        sql("ALTER USER 'user_ro'@'%' ACCOUNT UNLOCK")
        waitFor("update screen") { outdated.supportFragmentManager.fragments.contains(outdated.updateFragment) }
        // After one more second the update screen is still the only fragment, so nothing replaced
        // it.
        idle(1000)
        assertEquals(listOf(outdated.updateFragment), outdated.supportFragmentManager.fragments)
        assertEquals("Version 1.0.4", text(outdated, R.id.update_tv_version))
    }

    @Test
    fun serverListRefreshSavesTheServersAndFetchesTheirFiles() {
        sql("INSERT INTO vpn_servers VALUES ('fr1', 'France', 'https://flagcdn.com/40x30/fr.png', 'fr1.ovpn', " +
            "'vpnuser', 'vpnpass', '10 Mbps', NULL, 'unknown')")
        File(stubsRun, "sftp").mkdirs()
        File(stubsRun, "sftp/us0.ovpn").writeText("remote us0.example 1194\n")
        File(stubsRun, "sftp/fr1.ovpn").writeText("remote fr1.example 1194\n")
        // With fr1 chosen as the last used server, the test checks that the selection comes back
        // after the list is rebuilt.
        SharedPreference(RuntimeEnvironment.getApplication()).saveLastUsedServerId("fr1")

        val activity = start(refreshServers = true)
        waitFor("servers list update") { text(activity, R.id.logTv) == "Servers' list updated" }
        assertEquals(listOf("United States", "France"), drawerRows(activity).map { it.first })
        assertEquals("France", text(activity, R.id.selectedServerName))
        // Each server is saved under server_N as a comma-separated string of its nine columns. The
        // second server in the drawer is server_2.
        assertEquals("fr1, France, https://flagcdn.com/40x30/fr.png, fr1.ovpn, vpnuser, vpnpass, 10 Mbps, null, unknown",
            activity.getSharedPreferences("BestVPN_Preference", 0).getString("server_2", ""))
        assertTrue(activity.findViewById<Button>(R.id.vpnBtn).isEnabled)
        assertEquals("Connect", text(activity, R.id.vpnBtn))
        // Downloads run after the list is shown, so the files are polled. Both arrive from the
        // SFTP folder.
        waitFor(".ovpn files") { File(AppVar.ovpnFilesDir, "fr1.ovpn").exists() && File(AppVar.ovpnFilesDir, "us0.ovpn").exists() }
        assertEquals("remote fr1.example 1194\n", File(AppVar.ovpnFilesDir, "fr1.ovpn").readText())
    }

    @Test
    fun serverListRefreshWithoutTheDatabaseKeepsTheSavedServersAndFiles() {
        val application = RuntimeEnvironment.getApplication()
        application.getSharedPreferences("BestVPN_Preference", 0).edit()
            .putString("server_1", "us0, United States, https://flagcdn.com/40x30/us.png, us0.ovpn, null, null, 2 Mbps, null, unknown")
            .putString("server_2", "fr1, France, https://flagcdn.com/40x30/fr.png, fr1.ovpn, vpnuser, vpnpass, 10 Mbps, null, unknown")
            .commit()
        File(application.filesDir, "ovpn").mkdirs()
        File(application.filesDir, "ovpn/fr1.ovpn").writeText("remote fr1.example 1194\n")
        lockDatabase()

        val activity = start(refreshServers = true)
        waitFor("servers list update") { text(activity, R.id.logTv) == "Servers' list not updated" }
        assertEquals(listOf("United States", "France"), drawerRows(activity).map { it.first })
        assertEquals("fr1, France, https://flagcdn.com/40x30/fr.png, fr1.ovpn, vpnuser, vpnpass, 10 Mbps, null, unknown",
            activity.getSharedPreferences("BestVPN_Preference", 0).getString("server_2", ""))
        assertTrue(activity.findViewById<Button>(R.id.vpnBtn).isEnabled)
        // One more second lets any late step of the failed refresh run before the test confirms
        // the file is still there.
        idle(1000)
        assertTrue(File(AppVar.ovpnFilesDir, "fr1.ovpn").exists())
    }

    @Test
    fun availabilityShowsOnTheMainScreenAndInTheDrawer() {
        File(stubsRun, "http").mkdirs()
        File(stubsRun, "http/vpnAvailability").writeText("{\"availability\": \"7\"}")
        val activity = start()

        waitFor("availability") { text(activity, R.id.available_connections_tv) == "Available connections: 7" }
        assertEquals(listOf("United States" to "dispo: 7"), drawerRows(activity))
    }
}
