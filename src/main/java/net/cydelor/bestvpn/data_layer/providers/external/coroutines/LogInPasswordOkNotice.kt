/*
 * Appends an indented password-check progress line to the login log.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

suspend fun logInPasswordOkNotice(logsTextView: TextView) {
    logsTextView.append(" password Ok" + "\n")
}
