/*
 * Exercises the purchase flow for a logged-in subscriber whose subscription has ended: the offer
 * list and legal box, the hand-off to a partner's payment page in a WebView, and what the app does
 * with the address that page reports. The tests act as the page by calling its JavaScript
 * interface from another thread. They then check toasts, the shown end date, the saved session and
 * the database rows.
 */
package net.cydelor.bestvpn

import android.webkit.WebView
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import java.time.LocalDate
import java.time.ZoneOffset
import net.cydelor.bestvpn.data_layer.providers.internal.SharedPreference
import net.cydelor.bestvpn.ui_layer.listeners.PayWebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : AppTest() {

    /**
     * The app reads the payment status from this page's st query parameter.
     */
    private val returnPage = "https://payments.example/tech/payment_succeed.html"

    // A subscriber whose subscription has ended taps connect
    private fun openPurchase(activity: MainActivity = loggedIn("2020-01-01")): MainActivity {
        click(activity, R.id.vpnBtn)
        return activity
    }

    // Ticks the legal box, picks the offer and the partner, then pays
    private fun pay(activity: MainActivity, offer: Int, partner: Int = R.id.purchaseFragRadioButtonPaypal): WebView {
        click(activity, R.id.purchaseFragLegalsCheckbox)
        // The offer's radio button is tapped directly. Index 0 is one month, and each index lines
        // up with the AppConst arrays.
        activity.findViewById<RadioGroup>(R.id.purchaseFragTokensRadioGroup).getChildAt(offer).performClick()
        click(activity, partner)
        click(activity, R.id.purchaseFragPayButton)
        return activity.findViewById(R.id.payFragWebView)
    }

    // The payment page's part: it reports its address to the app
    private fun page(webView: WebView) =
        shadowOf(webView).getJavascriptInterface("ei_vpn_app") as PayWebViewClient.MyJavaScriptInterface

    // ... on the WebView's JavaScript thread, as the page calls it
    private fun report(webView: WebView, url: String) {
        val page = page(webView)
        // Joining the thread makes the call finish before the test goes on, while the app's
        // handler still runs off the main thread.
        Thread { page.onUrlChange(url) }.apply { start(); join() }
    }

    @Test
    fun purchaseScreenListsTheOffersAndPaysOnlyWithTheLegalBoxTicked() {
        val activity = openPurchase()
        assertTrue(activity.purchaseFragment.isVisible)
        val offers = activity.findViewById<RadioGroup>(R.id.purchaseFragTokensRadioGroup)
        assertEquals(listOf("1 month -> 4.99 €", "2 month(s) -> 9.49 € (5% discount)", "3 month(s) -> 13.99 € (7% discount)",
            "6 month(s) -> 26.99 € (10% discount)", "12 month(s) -> 49.99 € (17% discount)",
            "24 month(s) -> 89.99 € (25% discount)", "36 month(s) -> 119.99 € (33% discount)"),
            (0 until offers.childCount).map { (offers.getChildAt(it) as RadioButton).text.toString() })
        // With no tap yet, the group reports 0 as the checked id.
        assertEquals(0, offers.checkedRadioButtonId)
        assertTrue(activity.findViewById<RadioButton>(R.id.purchaseFragRadioButtonPaypal).isChecked)
        val payButton = activity.findViewById<Button>(R.id.purchaseFragPayButton)
        assertFalse(payButton.isEnabled)
        click(activity, R.id.purchaseFragLegalsCheckbox)
        // The pay button follows the legal box both ways, on when ticked and off again when
        // unticked.
        assertTrue(payButton.isEnabled)
        click(activity, R.id.purchaseFragLegalsCheckbox)
        assertFalse(payButton.isEnabled)

        // Offer 3 is 6 months at its price, paid through the default partner.
        pay(activity, 3)
        assertEquals(listOf<Any>(6, "26.99 €", "PayPal"), listOf(AppVar.purchasedSubscription, AppVar.purchaseAmount, AppVar.paymentPartner))
        assertTrue(activity.paymentFragment.isVisible)
    }

    @Test
    fun paymentScreenLoadsThePartnersLinkWithThePageInterface() {
        val activity = openPurchase()

        // Offer 4 is 12 months, paid through the second partner. The page loads that partner's
        // 12-month link with JavaScript on, and page() fails unless the interface is registered
        // under its name.
        val webView = pay(activity, 4, R.id.purchaseFragRadioButtonStripe)
        assertEquals("Final price includes added tax & Stripe fees", text(activity, R.id.payFragTV))
        assertEquals("https://buy.stripe.com/STRIPE_LINK_ID_12M", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        page(webView)
    }

    @Test
    fun completedPaymentExtendsTheSubscriptionFromToday() {
        val activity = openPurchase()
        val webView = pay(activity, 2)
        assertEquals("https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_3M", shadowOf(webView).lastLoadedUrl)

        // The partner's own address is not the return page, so the payment screen stays open.
        report(webView, "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_3M")
        assertTrue(activity.paymentFragment.isVisible)
        report(webView, "$returnPage?tx=9&st=COMPLETED")
        idle(200)

        // Offer 2 is 3 months, so the new end is today in UTC plus three months, counted from
        // today rather than from the ended date.
        val end = LocalDate.now(ZoneOffset.UTC).plusMonths(3).toString()
        assertEquals("Payment approved, thank you!", ShadowToast.getTextOfLatestToast())
        assertEquals("until: $end", text(activity, R.id.subscription_tv))
        assertEquals(listOf(activity.mainFragment), activity.supportFragmentManager.fragments)
        assertTrue(SharedPreference(activity).getLoggedSubscriber().endsWith("|secret|$end|${AppVar.subscriberLastLogin}"))
        waitFor("subscription row") { query("SELECT * FROM vpn_subscriptions").isNotEmpty() }
        // The subscription row records id, device, mail, months, partner and amount.
        assertEquals(listOf("${AppVar.subscriberID}", "device-1", "eva@mail.example", "3", "PayPal", "13.99 €"),
            query("SELECT * FROM vpn_subscriptions").single())
        assertEquals(end, query("SELECT subscription_end_date FROM vpn_subscribers")[0][0])
    }

    @Test
    fun canceledFailedOrUnknownPaymentsChangeNothing() {
        val activity = loggedIn("2020-01-01")
        // CANCELED and ERROR each have a toast of their own. Any other status, such as PENDING,
        // gets the error toast.
        for ((status, toast) in listOf("CANCELED" to "Payment canceled", "ERROR" to "Payment error", "PENDING" to "Payment error")) {
            // Each round reopens the purchase screen from the main screen of the same activity and
            // pays for the one-month offer.
            report(pay(openPurchase(activity), 0), "$returnPage?tx=9&st=$status")
            idle(200)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
            assertEquals(listOf(activity.mainFragment), activity.supportFragmentManager.fragments)
        }
        // Waits so that any background write would have landed before the test checks that the end
        // date, the subscriber row and the subscriptions table are unchanged.
        idle(1000)
        assertEquals("2020-01-01", AppVar.subscriptionEndDate)
        assertEquals(listOf(listOf("2020-01-01")), query("SELECT subscription_end_date FROM vpn_subscribers"))
        assertEquals(0, query("SELECT * FROM vpn_subscriptions").size)
    }
}
