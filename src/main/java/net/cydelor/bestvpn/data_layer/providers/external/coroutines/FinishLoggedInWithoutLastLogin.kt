package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

/**
 * displays the 'logged in correctly but last login is not updated' log message, enables the exit button (via the manageButtons() function)
 * then redirects the user to the 'Main' screen (via the replaceFragment() function)
 */
internal fun finishLoggedInWithoutLastLogin(logsTextView: TextView, myActivity: MainActivity) {
    logsTextView.append("Done: logged in successfully but your last login was not updated, ensure you're online while you log in\n")
    UserLoginCoroutine.manageButtons("enableOnlyClose", myActivity)
    myActivity.replaceFragment(myActivity.mainFragment)
}
