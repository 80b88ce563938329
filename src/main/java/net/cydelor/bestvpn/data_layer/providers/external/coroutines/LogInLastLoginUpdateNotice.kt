/*
 * Appends a log line reporting AppVar.subscriberLastLogin, read at call time, with a GMT label.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.AppVar

suspend fun logInLastLoginUpdateNotice(logsTextView: TextView){
    logsTextView.append(" updating your last login to : GMT " + AppVar.subscriberLastLogin + "\n")
}
