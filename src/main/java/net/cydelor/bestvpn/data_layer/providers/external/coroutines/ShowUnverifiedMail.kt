package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

/**
 * if the subscriber has an unverified mail address in order to log in
 * the [logInSubscriber] textView account shows a 'Done: you need a verified email address in order to log in !'
 * and he gets enabled buttons
 */
internal fun showUnverifiedMail(logsTextView: TextView, myActivity: MainActivity) {
    logsTextView.append("Done: you need a verified email address in order to log in !\n")
    UserLoginCoroutine.manageButtons("enableAll", myActivity)
}
