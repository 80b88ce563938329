/*
 * Appends an indented email-verification progress line to the login log.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

suspend fun logInEmailVerifiedNotice(logsTextView: TextView) {
    logsTextView.append(" email address verified" + "\n")
}
