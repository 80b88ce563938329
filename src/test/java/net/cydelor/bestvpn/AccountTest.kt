/*
 * Drives the account screens end to end under Robolectric against the test database and mail
 * server: guest, log-in and register screens, logging in, a forgotten password, registering, and
 * restoring a saved session at start. Each test seeds subscriber rows, taps buttons and waits for
 * the screen log's final Done: line. It then checks the log text, AppVar, the saved session string
 * and the database rows. Failures come from empty or malformed input, unknown or unverified
 * accounts, and a locked database.
 */
package net.cydelor.bestvpn

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.webkit.WebView
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {

    @Test
    fun guestScreenOpensTheLogInAndRegisterScreens() {
        val activity = start()
        click(activity, R.id.vpnBtn)
        assertTrue(activity.guestFragment.isVisible)

        click(activity, R.id.guestFragLoginButton)
        assertTrue(activity.userLoginFragment.isVisible)
        click(activity, R.id.loginFragButtonClose)
        assertEquals(listOf(activity.mainFragment), activity.supportFragmentManager.fragments)

        click(activity, R.id.vpnBtn)
        click(activity, R.id.guestFragRegisterButton)
        assertTrue(activity.userRegisterFragment.isVisible)

        // a tap on the screen, in the foreground, takes the focus off the fields and hides the keyboard
        controller!!.windowFocusChanged(true)
        // The keyboard is shown first, so the final check proves the tap hid it rather than that
        // it never appeared.
        val inputMethods = activity.getSystemService(InputMethodManager::class.java)
        inputMethods.showSoftInput(activity.findViewById(R.id.registerFragEditTextMail), 0)
        val screen = activity.findViewById<View>(R.id.registerFragScreen)
        screen.requestFocus()
        // The shadow's current focus is set as well, so code that asks the activity for its
        // focused view finds the screen.
        shadowOf(activity).setCurrentFocus(screen)
        click(activity, R.id.registerFragScreen)
        assertFalse(shadowOf(inputMethods).isSoftInputVisible)
    }

    @Test
    fun logInSavesTheSubscriberAndItsLastLogin() {
        subscriber(41, "anna@mail.example", 1)
        val activity = openLogIn()

        val log = logIn(activity, "anna@mail.example", "secret")
        // The log quotes the stored last login, then the new one the app wrote into AppVar, so the
        // expected text is built from that field.
        assertTrue(log, log.endsWith(" your last log in was : GMT 2026-01-01 00:00:00\n updating your last login to : GMT " +
            "${AppVar.subscriberLastLogin}\nDone: logged in successfully & last login updated !\n"))
        // Parsed with the app's GMT formatter and compared with the clock within one minute, which
        // shows the new last login is now, written in GMT.
        val now = AppVar.myApp.timeFormatter.parse(AppVar.subscriberLastLogin)!!.time
        assertTrue(Math.abs(now - System.currentTimeMillis()) < 60_000)
        assertTrue(AppVar.subscriberLogged)
        // The saved session is one pipe-separated string: id, device, mail, password, subscription
        // end and last login.
        assertEquals("41|device-1|anna@mail.example|secret|2099-06-30|${AppVar.subscriberLastLogin}",
            SharedPreference(activity).getLoggedSubscriber())
        // The database update runs in the background, so the row is polled rather than read once.
        waitFor("last_login") {
            query("SELECT last_login FROM vpn_subscribers")[0][0] == AppVar.subscriberLastLogin
        }
        waitFor("main screen") { activity.supportFragmentManager.fragments == listOf(activity.mainFragment) }
        assertEquals("mail: anna@mail.example", text(activity, R.id.mail_address_tv))
        assertEquals("until: 2099-06-30", text(activity, R.id.subscription_tv))
    }

    @Test
    fun logInEndingsShowTheirMessageAndEnableTheButtons() {
        subscriber(41, "anna@mail.example", 1)
        subscriber(42, "ben@mail.example", 0)
        val activity = openLogIn()

        assertTrue(logIn(activity, "", "secret").endsWith("Done: user inputs not complete, enter your email address & password then proceed\n"))
        assertTrue(logIn(activity, "carl@mail.example", "secret").endsWith("Done: your registration does not exists !\n"))
        assertTrue(logIn(activity, "ben@mail.example", "secret").endsWith("Done: you need a verified email address in order to log in !\n"))
        assertTrue(logIn(activity, "anna@mail.example", "wrong").endsWith("Done: wrong password\n"))
        // Once the accounts are locked, even the correct pair ends with the offline message.
        lockDatabase()
        assertTrue(logIn(activity, "anna@mail.example", "secret").endsWith("Done: unable to check your inputs, ensure you're online while you log in\n"))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // After the last failure the log-in button is usable again and nobody is logged in.
        assertTrue(activity.findViewById<Button>(R.id.loginFragButton1).isEnabled)
        assertFalse(AppVar.subscriberLogged)
    }

    @Test
    fun forgotPasswordMailsThePasswordToAVerifiedSubscriber() {
        subscriber(41, "anna@mail.example", 1)
        val activity = openLogIn()
        type(activity, R.id.loginFragEditTextMail, "anna@mail.example")

        val log = run(activity, R.id.loginFragButton2, R.id.loginFragTextViewLogs)
        assertTrue(log.endsWith("Done: we just sent your password in your mailbox\n"))
        // Sending is asynchronous, so the inbox is polled for the password text before the subject
        // is checked.
        waitFor("mail") { mailsTo("anna@mail.example").contains("Your password is: secret") }
        assertTrue(mailsTo("anna@mail.example").contains("\"subject\":\"Your password\""))
        waitFor("sent toast") { ShadowToast.getTextOfLatestToast() == "Mail sent successfully!" }

        // the SMTP server's certificate no longer trusted: the mail cannot go
        System.clearProperty("mail.smtp.ssl.trust")
        try {
            run(activity, R.id.loginFragButton2, R.id.loginFragTextViewLogs)
            waitFor("error toast") { ShadowToast.getTextOfLatestToast().startsWith("Error occurred") }
        } finally {
            System.setProperty("mail.smtp.ssl.trust", "*")
        }
    }

    @Test
    fun forgotPasswordEndingsSendNoMail() {
        subscriber(42, "ben@mail.example", 0)
        val activity = openLogIn()
        // Fills the mail field, taps the password button and returns the log up to its Done: line.
        fun ask(mail: String): String {
            type(activity, R.id.loginFragEditTextMail, mail)
            return run(activity, R.id.loginFragButton2, R.id.loginFragTextViewLogs)
        }

        assertTrue(ask("").endsWith("Done: user inputs not complete, enter your email address then proceed\n"))
        assertTrue(ask("anna@@mail.example").endsWith("Done: not valid email address format, check & correct your email address\n"))
        assertTrue(ask("carl@mail.example").endsWith("Done: your registration does not exists !\n"))
        assertTrue(ask("ben@mail.example").endsWith("Done: you need a verified email address in order to request your password\n"))
        // One second of real time lets a wrongly sent mail reach the inbox before both inboxes are
        // checked empty.
        idle(1000)
        assertEquals("", mailsTo("ben@mail.example") + mailsTo("carl@mail.example"))
    }

    /**
     * Fills both register fields, taps the register button and returns the log up to its Done:
     * line.
     */
    private fun register(activity: MainActivity, mail: String, password: String): String {
        type(activity, R.id.registerFragEditTextMail, mail)
        type(activity, R.id.registerFragEditTextPassword, password)
        return run(activity, R.id.registerFragButton1, R.id.registerFragTextViewLogs)
    }

    /**
     * From a fresh start, the VPN button leads to the guest screen, whose register button opens
     * the register screen.
     */
    private fun openRegister(): MainActivity {
        val activity = start()
        click(activity, R.id.vpnBtn)
        click(activity, R.id.guestFragRegisterButton)
        return activity
    }

    @Test
    fun registerAddsTheSubscriberAndSendsTheVerificationMail() {
        val activity = openRegister()

        val log = register(activity, "dora@mail.example", "pass1")
        assertTrue(log.endsWith(" new account created & verification email sent\nDone: proceed log in after you confirmed your mail address\n"))
        val row = query("SELECT subscriber_ID, device_identifier, password, subscription_end_date, mail_address_checked " +
            "FROM vpn_subscribers WHERE mail_address = 'dora@mail.example'").single()
        // Column 0 is the generated id. It is dropped here and checked in the URL instead.
        assertEquals(listOf("device-1", "pass1", "1899-01-01", "0"), row.drop(1))
        val url = shadowOf(activity.findViewById<WebView>(R.id.registerFragWebView)).lastLoadedUrl
        // The WebView is sent to the token endpoint with the new id and a 20-character
        // alphanumeric token. The same token, the URL's last 20 characters, must appear in the
        // mailed verification link.
        assertTrue(url, url.matches(Regex("https://www.service.example:8443/createMailVerificationToken\\?user=${row[0]}&token=[a-zA-Z0-9]{20}")))
        waitFor("verification mail") { mailsTo("dora@mail.example").contains("email-verification.php?token=" + url.takeLast(20)) }
        // After a successful register only the close button stays usable.
        assertFalse(activity.findViewById<Button>(R.id.registerFragButton1).isEnabled)
        assertTrue(activity.findViewById<Button>(R.id.registerFragButtonClose).isEnabled)
    }

    @Test
    fun registerEndingsShowTheirMessage() {
        subscriber(41, "anna@mail.example", 1)
        val activity = openRegister()

        assertTrue(register(activity, "dora@mail.example", "").endsWith("Done: user inputs not complete, enter your email address & password then proceed\n"))
        // A pipe character in the password gets its own rejection message.
        assertTrue(register(activity, "dora@mail.example", "pa|ss").endsWith("Done: character \" | \" not allowed, change that then proceed\n"))
        assertTrue(register(activity, "dora@@mail.example", "pass1").endsWith("Done: not valid email address format, check & correct your email address\n"))
        assertTrue(register(activity, "anna@mail.example", "pass1").endsWith("Done: this device & email address are already registered, use the log in screen instead of register screen\n"))
        // longer than the database's column: the insert fails
        assertTrue(register(activity, "d".repeat(250) + "@mail.example", "pass1").endsWith("Done: unable to register, ensure you're online while you proceed\n"))
        lockDatabase()
        assertTrue(register(activity, "dora@mail.example", "pass1").endsWith("Done: unable to register, ensure you're online while you proceed\n"))
        // All six attempts failed, so only the seeded subscriber's row remains.
        assertEquals(1, query("SELECT * FROM vpn_subscribers").size)
    }

    @Test
    fun returningSubscriberOfThisDeviceGetsANewLastLogin() {
        subscriber(41, "anna@mail.example", 1)
        val preference = SharedPreference(RuntimeEnvironment.getApplication())
        // The saved end date differs from the seeded row's, and after start the row holds the
        // saved one.
        preference.saveLoggedSubscriber("41|device-1|anna@mail.example|secret|2099-07-31|2026-01-01 00:00:00")

        start()
        waitFor("last_login") { query("SELECT last_login FROM vpn_subscribers WHERE subscriber_ID = 41")[0][0] != "2026-01-01 00:00:00" }
        assertTrue(AppVar.subscriberLogged)
        assertEquals(listOf(AppVar.subscriberLastLogin, "2099-07-31"),
            query("SELECT last_login, subscription_end_date FROM vpn_subscribers WHERE subscriber_ID = 41")[0])
        assertEquals("41|device-1|anna@mail.example|secret|2099-07-31|${AppVar.subscriberLastLogin}", preference.getLoggedSubscriber())
        closeApp()

        // Called by hand so the second scenario starts from cleared state and tables inside the
        // same test.
        resetState()
        // Same mail, but registered on device-2, while start() still reports device-1.
        subscriber(42, "anna@mail.example", 1, "device-2")
        preference.saveLoggedSubscriber("42|device-2|anna@mail.example|secret|2099-07-31|2026-01-01 00:00:00")
        start()
        // 1.5 s of real time gives the start's background check time to finish before the test
        // asserts that nothing changed.
        idle(1500)
        assertFalse(AppVar.subscriberLogged)
        assertEquals("2026-01-01 00:00:00", query("SELECT last_login FROM vpn_subscribers WHERE subscriber_ID = 42")[0][0])
    }
}
