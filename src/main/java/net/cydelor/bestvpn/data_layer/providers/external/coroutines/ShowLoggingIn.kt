package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

/**
 *  prints the 'logging in' log message
 */
internal fun showLoggingIn(logsTextView: TextView) {
    logsTextView.text = ""
    logsTextView.append("Logging in ...\n")
}
