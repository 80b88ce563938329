package net.cydelor.bestvpn

import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.sql.Connection
import java.sql.DriverManager
import java.time.Duration
import de.blinkt.openvpn.core.OpenVPNService
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference
import net.cydelor.bestvpn.data_layer.rep.VPNServers
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Shared ground for the tests: the app's static state reset, the stand-in services' data (stubs/services.sh)
// reset, MainActivity started by Robolectric as the device starts it
abstract class AppTest {
    val stubsRun = File(System.getProperty("stubs.run")!!)
    var controller: ActivityController<MainActivity>? = null

    @Before
    fun resetState() {
        AppVar.subscriberAndroidID = ""
        AppVar.subscriberID = 0
        AppVar.subscriberMail = ""
        AppVar.subscriberPassword = ""
        AppVar.subscriptionEndDate = ""
        AppVar.subscriberLastLogin = ""
        AppVar.subscriberLogged = false
        AppVar.vpnConnectionLastStatusIsConnected = false
        VPNServers.getServers().clear()
        OpenVPNService.setDefaultStatus()
        File(stubsRun, "http/vpnAvailability").delete()
        System.setProperty("bestvpn.pingAddress", "127.0.0.1")
        sql("DELETE FROM vpn_subscribers")
        sql("DELETE FROM vpn_subscriptions")
        sql("DELETE FROM vpn_servers")
        sql("UPDATE apps_versions SET app_minVerCode = 5")
        sql("ALTER USER 'user_ro'@'%' ACCOUNT UNLOCK")
        sql("ALTER USER 'user_rw'@'%' ACCOUNT UNLOCK")
        (URL("http://127.0.0.1:8025/api/mail/purge").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            inputStream.close()
        }
    }

    // The database refuses the app's accounts, as one that cannot be reached
    fun lockDatabase() {
        sql("ALTER USER 'user_ro'@'%' ACCOUNT LOCK")
        sql("ALTER USER 'user_rw'@'%' ACCOUNT LOCK")
    }

    // The mails the SMTP stand-in holds for this address, as its REST API gives them (JSON)
    fun mailsTo(address: String): String =
        (URL("http://127.0.0.1:8025/api/user/$address/messages/INBOX").openConnection() as HttpURLConnection).run {
            if (responseCode == 200) inputStream.bufferedReader().readText() else ""
        }

    fun subscriber(id: Int, mail: String, checked: Int, device: String = "device-1") =
        sql("INSERT INTO vpn_subscribers (subscriber_ID, device_identifier, mail_address, password, " +
            "subscription_end_date, last_login, mail_address_checked) VALUES (?, ?, ?, 'secret', '2099-06-30', " +
            "'2026-01-01 00:00:00', ?)", id, device, mail, checked)

    fun openLogIn(): MainActivity {
        val activity = start()
        click(activity, R.id.vpnBtn)
        click(activity, R.id.guestFragLoginButton)
        return activity
    }

    // Taps the button and waits for the screen's log to end with a "Done:" line
    fun run(activity: MainActivity, button: Int, logs: Int): String {
        val logsView = activity.findViewById<TextView>(logs)
        logsView.text = ""
        click(activity, button)
        waitFor("Done line") { logsView.text.contains("Done:") }
        return logsView.text.toString()
    }

    fun logIn(activity: MainActivity, mail: String, password: String): String {
        type(activity, R.id.loginFragEditTextMail, mail)
        type(activity, R.id.loginFragEditTextPassword, password)
        return run(activity, R.id.loginFragButton1, R.id.loginFragTextViewLogs)
    }

    // A subscriber of this device, verified, with this subscription end date, logged in from the start
    fun loggedIn(endDate: String): MainActivity {
        sql("INSERT INTO vpn_subscribers (device_identifier, mail_address, password, subscription_end_date, " +
            "last_login, mail_address_checked) VALUES ('device-1', 'eva@mail.example', 'secret', ?, NOW(), 1)", endDate)
        val activity = openLogIn()
        logIn(activity, "eva@mail.example", "secret")
        waitFor("main screen") { activity.supportFragmentManager.fragments == listOf(activity.mainFragment) }
        return activity
    }

    // The user's answer to the system's VPN consent dialog
    fun consent(activity: MainActivity, result: Int) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, result, null)
        idle(200)
    }

    // Logged in with a paid subscription and the default server's file at hand, then connected
    fun connected(): MainActivity {
        val activity = loggedIn("2099-06-30")
        File(AppVar.ovpnFilesDir, "us0.ovpn").writeText("remote us0.example 1194\n")
        click(activity, R.id.vpnBtn)
        consent(activity, Activity.RESULT_OK)
        return activity
    }

    fun click(activity: MainActivity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun type(activity: MainActivity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @After
    fun closeApp() {
        controller?.pause()?.stop()?.destroy()
    }

    // Starts the app on a device with this ANDROID_ID; refreshServers = false marks the servers list as
    // refreshed just now, so the start leaves it as it is
    fun start(androidId: String = "device-1", refreshServers: Boolean = false): MainActivity {
        val application = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        if (!refreshServers) SharedPreference(application).saveLastUpdateContent(System.currentTimeMillis())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller!!.get()
    }

    // Runs the main looper (virtual time) while the app's background threads work (real time)
    fun waitFor(what: String, seconds: Int = 20, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    private fun connection(): Connection = DriverManager.getConnection(
        "jdbc:mysql://mysql-db.example:22785/defaultdb?sslMode=REQUIRED", "stub_admin", "stub_admin")

    fun sql(statement: String, vararg values: Any?): Int = connection().use { connection ->
        connection.prepareStatement(statement).use { prepared ->
            values.forEachIndexed { i, value -> prepared.setObject(i + 1, value) }
            prepared.executeUpdate()
        }
    }

    fun query(statement: String, vararg values: Any?): List<List<String?>> = connection().use { connection ->
        connection.prepareStatement(statement).use { prepared ->
            values.forEachIndexed { i, value -> prepared.setObject(i + 1, value) }
            val rows = prepared.executeQuery()
            val result = ArrayList<List<String?>>()
            while (rows.next()) result.add((1..rows.metaData.columnCount).map { rows.getString(it) })
            result
        }
    }
}
