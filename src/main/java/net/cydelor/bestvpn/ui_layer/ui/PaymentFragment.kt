/*
 * Opens the payment page for the chosen partner and subscription length in a WebView. It picks a
 * link from AppVar.paymentPartner and AppVar.purchasedSubscription. Only when online does it
 * enable JavaScript, install PayWebViewClient and register its interface as ei_vpn_app, the name
 * the client's injected script calls after each page load.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.domain_layer.Network
import net.cydelor.bestvpn.ui_layer.listeners.PayWebViewClient

class PaymentFragment: Fragment() {

    private lateinit var myActivity: MainActivity
    /**
     * Kept on the instance, so a value set on an earlier view creation survives to the next one.
     */
    private var urlPayment = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MyLogger.v("Main Thread | User comes on PaymentFragment")

        myActivity = activity as MainActivity

        val webView = myActivity.findViewById<WebView>(R.id.payFragWebView)
        val tvPay: TextView = myActivity.findViewById(R.id.payFragTV)
        tvPay.text = "Final price includes added tax & ${AppVar.paymentPartner} fees"


        // Partner names are matched exactly; any other value leaves an empty link.
        when (AppVar.paymentPartner) {
            "PayPal" -> selectPaypalPaymentLinkUrl()
            "Stripe" -> selectStripePaymentLinkUrl()
            else     -> urlPayment = ""
        }


        MyLogger.v("Main Thread | Connection internet : ${Network.isOnline()}")
        // When offline, nothing is loaded and the WebView stays blank, with no retry in this
        // fragment.
        if( Network.isOnline() ) {
            // JavaScript must be on for the javascript: URL that PayWebViewClient loads after each
            // page.
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = PayWebViewClient()
            // The interface is attached before loadUrl, so it is already in place for the first
            // page's injected call.
            webView.addJavascriptInterface(PayWebViewClient.MyJavaScriptInterface(myActivity), "ei_vpn_app")
            webView.loadUrl(urlPayment)
        }



    }

    // Payment link by subscription length in months
    private fun selectPaypalPaymentLinkUrl() {
        // Only lengths 1, 2, 3, 6, 12, 24 and 36 have a link. Any other length leaves urlPayment
        // as it was, which is empty on first use.
        when (AppVar.purchasedSubscription) {
            1    -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_1M"
            2    -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_2M"
            3    -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_3M"
            6    -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_6M"
            12   -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_12M"
            24   -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_24M"
            36   -> urlPayment = "https://www.paypal.com/ncp/payment/PAYPAL_LINK_ID_36M"
        }
    }

    private fun selectStripePaymentLinkUrl() {
        // Covers the same lengths as the PayPal table, each with its own Stripe link.
        when (AppVar.purchasedSubscription) {
            1    -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_1M"
            2    -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_2M"
            3    -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_3M"
            6    -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_6M"
            12   -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_12M"
            24   -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_24M"
            36   -> urlPayment = "https://buy.stripe.com/STRIPE_LINK_ID_36M"
        }
    }

}
