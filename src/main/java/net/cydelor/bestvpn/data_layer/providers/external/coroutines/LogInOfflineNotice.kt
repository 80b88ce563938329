/*
 * Closes a login attempt that could not be checked: logs a message saying to stay online, then
 * asks manageButtons to re-enable all buttons.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

suspend fun logInOfflineNotice(logsTextView: TextView, myActivity: MainActivity) {
    logsTextView.append("Done: unable to check your inputs, ensure you\'re online while you log in" + "\n")
    UserLoginCoroutine.manageButtons("enableAll", myActivity)
    return
}
