/*
 * Appends an indented line confirming the registration check to the log.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

suspend fun logInRegistrationExistsNotice(logsTextView: TextView){
    logsTextView.append(" registration exists" + "\n")
}
