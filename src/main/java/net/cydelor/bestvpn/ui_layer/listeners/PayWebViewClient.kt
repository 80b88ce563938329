/*
 * Turns the return URL of a payment page shown in a WebView into a payment outcome. After each
 * page load, the client injects script that passes the current URL to MyJavaScriptInterface, which
 * is registered under the name ei_vpn_app. onUrlChange derives a status from that URL, shows a
 * toast and switches back to the main fragment through the UI thread. Only a completed status runs
 * savePurchase, which extends the subscription in AppVar and saves it to preferences and the SQL
 * database.
 */
package net.cydelor.bestvpn.ui_layer.listeners

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import java.time.LocalDate

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UserCompletedPurchaseCoroutine
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.MyLogger

class PayWebViewClient: WebViewClient() {

    override fun onPageFinished(view: WebView, url: String) {
        // This runs on every finished load, so intermediate pages report their URL too. If no
        // interface named ei_vpn_app is attached, the script finds nothing to call.
        view.loadUrl("javascript:window.ei_vpn_app.onUrlChange(window.location.href);")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        Log.d("APP_LOGS", "previous_url: ${view.url}")
        // Returning false lets the WebView follow each link itself; view.url is still the page
        // being left.
        return false
    }

    class MyJavaScriptInterface(private val myActivity: MainActivity) {

        // Called by the page on the WebView's JavaScript thread: the toasts and the screen change
        // run on the main thread
        @JavascriptInterface
        fun onUrlChange(url: String) {

            Log.d("APP_LOGS", "current_url: $url")

            // The status is read from the "st" parameter of the return page URL
            var isTransactionStatus = "IN_PROGRESS"

            // Later checks override earlier ones. A return-page URL that no later check matches
            // keeps the empty status and ends in the else branch.
            if ( url.contains("https://payments.example/tech/payment_succeed.html") ) {
                isTransactionStatus = ""
            }

            if ( url.contains("https://payments.example/tech/payment_succeed.html?")
                && !url.contains("&st=COMPLETED") ) {
                // Takes everything after the first "&st=", so "...html?id=7&st=CANCELED" gives
                // "CANCELED". A trailing parameter stays attached, as in "CANCELED&x=1", and a URL
                // with "?" but no "&st=" yields the whole URL; both reach the else branch.
                isTransactionStatus = url.substringAfter("&st=")
            }
            if ( url.contains("https://payments.example/tech/payment_succeed.html?")
                && url.contains("&st=COMPLETED") ) {
                isTransactionStatus = "COMPLETED"
            }
            // The return page without parameters also means a completed payment
            if ( url ==  "https://payments.example/tech/payment_succeed.html") {
                isTransactionStatus = "COMPLETED"
            }


            // Any URL that is not the return page stays IN_PROGRESS and causes no action.
            when ( isTransactionStatus ) {
                "IN_PROGRESS" -> {
                    // Nothing to do
                }
                "COMPLETED" -> {
                    Log.i("APP_LOGS", myActivity.resources.getString(R.string.pay_approved))
                    myActivity.runOnUiThread { Toast.makeText(
                        myActivity,
                        myActivity.resources.getString(R.string.pay_approved),
                        Toast.LENGTH_SHORT
                    ).show() }
                    // We save the payment
                    savePurchase()
                    // We set the Main Fragment
                    myActivity.runOnUiThread { myActivity.replaceFragment(myActivity.mainFragment) }
                }
                "CANCELED" -> {
                    Log.i("APP_LOGS", myActivity.resources.getString(R.string.pay_canceled))
                    myActivity.runOnUiThread { Toast.makeText(
                        myActivity,
                        myActivity.resources.getString(R.string.pay_canceled),
                        Toast.LENGTH_SHORT
                    ).show() }
                    // We set the Main Fragment
                    myActivity.runOnUiThread { myActivity.replaceFragment(myActivity.mainFragment) }
                }
                "ERROR" -> {
                    Log.i("APP_LOGS", myActivity.resources.getString(R.string.pay_error))
                    myActivity.runOnUiThread { Toast.makeText(
                        myActivity,
                        myActivity.resources.getString(R.string.pay_error),
                        Toast.LENGTH_SHORT
                    ).show() }
                    // We set the Main Fragment
                    myActivity.runOnUiThread { myActivity.replaceFragment(myActivity.mainFragment) }
                }
                else -> {
                    // Reached for an empty status and for any st value other than the three named
                    // ones, with the raw value appended to the log line.
                    Log.e("APP_LOGS", myActivity.resources.getString(R.string.pay_error)
                                                        + " > st=" + isTransactionStatus)
                    myActivity.runOnUiThread { Toast.makeText(
                        myActivity,
                        myActivity.resources.getString(R.string.pay_error),
                        Toast.LENGTH_SHORT
                    ).show() }
                    // We set the Main Fragment
                    myActivity.runOnUiThread { myActivity.replaceFragment(myActivity.mainFragment) }
                }
            }
        }



        /**
         * Runs on the JavaScript thread and again for every COMPLETED report, so reloading the
         * return page repeats both saves.
         */
        private fun savePurchase() {
            // We calculate the subscription end date
            val localDateNow = LocalDate.parse(DateTime.onlineDate())
            // The end date counts from the online date, which LocalDate.parse needs as ISO
            // yyyy-MM-dd or it throws. plusMonths clamps to the last valid day, so the 31st plus
            // one month ends on the 30th when the next month has 30 days.
            val localDateSub = localDateNow.plusMonths(AppVar.purchasedSubscription.toLong())
            AppVar.subscriptionEndDate = localDateSub.toString()
            // We save the user data (mainly the subscription end date) in the shared preferences
            MyLogger.v(" >>> Update userData (subscription) in shared preference")
            // Six AppVar fields are joined by "|" in fixed order, with the new end date fifth; the
            // other five are written back unchanged.
            val userData =
                AppVar.subscriberID.toString() + "|" + AppVar.subscriberAndroidID + "|" + AppVar.subscriberMail + "|" +
                        AppVar.subscriberPassword + "|" + AppVar.subscriptionEndDate + "|" + AppVar.subscriberLastLogin
            MyLogger.v("  userData string built")
            // Preferences are written before the SQL update, so they already hold the new end date
            // if that update fails.
            AppVar.preference.saveLoggedSubscriber(userData)
            MyLogger.v("  user data updated in Shared Preference")
            // We save the user data (mainly the subscription end date) in the SQL data base
            UserCompletedPurchaseCoroutine.updateSqlDb(
                AppVar.purchasedSubscription,
                AppVar.paymentPartner,
                AppVar.purchaseAmount
            )
        }



    }



}
