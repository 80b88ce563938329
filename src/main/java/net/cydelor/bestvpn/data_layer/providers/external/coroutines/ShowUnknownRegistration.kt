package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

/**
 * if the subscriber provided non-existent credentials, the [logInSubscriber] textView account shows
 * 'Done: your registration does not exists !' and he gets enabled buttons
 */
internal fun showUnknownRegistration(logsTextView: TextView, myActivity: MainActivity) {
    logsTextView.append("Done: your registration does not exists !\n")
    UserLoginCoroutine.manageButtons("enableAll", myActivity)
}
