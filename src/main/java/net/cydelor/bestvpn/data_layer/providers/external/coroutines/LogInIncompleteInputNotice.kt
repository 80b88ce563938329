/*
 * Appends a closing log line that asks the user to enter both email and password.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

suspend fun logInIncompleteInputNotice(logsTextView: TextView){
    logsTextView.append("Done: user inputs not complete, enter your email address & password then proceed" + "\n")
}
