package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

/**
 * if the subscriber has set a wrong password he gets the [logInSubscriber] textView displaying 'Done: wrong password'
 * and he gets enabled buttons
 */
internal fun showWrongPassword(logsTextView: TextView, myActivity: MainActivity) {
    logsTextView.append("Done: wrong password\n")
    UserLoginCoroutine.manageButtons("enableAll", myActivity)
}
