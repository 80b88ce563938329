/*
 * Robolectric tests of launching the app. The first test checks the build constants, the single
 * server row drawn in the drawer, and the daily log file under filesDir. The other two point the
 * ping address at a host that cannot resolve, either before launch or while the activity is
 * stopped. They then expect the main fragment to be absent and the legal text to be gone. Each
 * activity comes from the inherited start(), and the last test drives the lifecycle through the
 * inherited controller.
 */
package net.cydelor.bestvpn

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.time.Duration
import net.cydelor.bestvpn.domain_layer.MyLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest : AppTest() {

    @Test
    fun startListsTheDefaultServerAndWritesTheDailyLog() {
        val activity = start()

        assertEquals("net.cydelor.bestvpn", AppVar.packageName)
        assertEquals("5", AppVar.appVerCode)
        assertEquals("1.0.4", AppVar.appVerName)
        val drawer = activity.findViewById<RecyclerView>(R.id.serverListRv)
        // A RecyclerView creates no child rows until it is measured and laid out, so without these
        // two calls getChildAt(0) would return null; 1000 pixels of height leaves room for the one
        // row.
        drawer.measure(0, 0)
        drawer.layout(0, 0, 500, 1000)
        assertEquals(1, drawer.adapter!!.itemCount)
        assertEquals("United States", drawer.getChildAt(0).findViewById<TextView>(R.id.countryTv).text.toString())

        val log = File(activity.filesDir, AppVar.dailyLogFilename)
        // Only the three digit groups in the middle of the name may vary; everything else in the
        // name is fixed.
        assertTrue(AppVar.dailyLogFilename.matches(Regex("device-1-\\d{4}-\\d{2}-\\d{2}-log-net.cydelor.bestvpn-app.txt")))
        val lines = log.readLines()
        assertTrue(lines[0].endsWith("APP_LOGS VERBOSE userID: 0 log: Daily net.cydelor.bestvpn log file creation"))
        assertTrue(lines.any { it.endsWith("VERBOSE userID: 0 log: Main Thread | Best VPN app starts") })
        with(MyLogger) { e("one"); w("two"); i("three"); d("four"); v("five") }
        // substringAfter(" APP_LOGS ") drops whatever comes before the tag, so the check ignores
        // that varying prefix and compares levels and messages in call order.
        assertEquals(listOf("ERROR userID: 0 log: one", "WARN userID: 0 log: two", "INFO userID: 0 log: three",
            "DEBUG userID: 0 log: four", "VERBOSE userID: 0 log: five"),
            log.readLines().takeLast(5).map { it.substringAfter(" APP_LOGS ") })
    }

    @Test
    fun startWithoutAnswerShowsTheOfflineScreen() {
        System.setProperty("bestvpn.pingAddress", "unreachable.invalid")
        val activity = start()

        // === compares identity, so the test fails only if this exact main fragment instance is
        // attached, whatever other fragments are present.
        assertTrue(activity.supportFragmentManager.fragments.none { it === activity.mainFragment })
        assertEquals("1.0.4", activity.findViewById<TextView>(R.id.tv_version).text.toString())
        assertEquals(View.GONE, activity.legalTv.visibility)
    }

    @Test
    fun connectionLostInTheBackgroundShowsTheOfflineScreenOnReturn() {
        val activity = start()
        // Pausing and stopping first means the address changes while the activity is in the
        // background, and idling one simulated second lets any delayed main-thread work run before
        // it returns.
        controller!!.pause().stop()
        System.setProperty("bestvpn.pingAddress", "unreachable.invalid")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        controller!!.start().resume()
        // idle() runs the work posted by start and resume, so the offline check has finished
        // before the asserts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.supportFragmentManager.fragments.none { it === activity.mainFragment })
        assertEquals(View.GONE, activity.legalTv.visibility)
    }
}
