/*
 * Ends a successful login: logs completion, asks manageButtons to leave only the close button
 * enabled, then swaps in the activity's main fragment.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView
import net.cydelor.bestvpn.MainActivity

suspend fun logInCompleteNotice(logsTextView: TextView, myActivity: MainActivity){
    logsTextView.append("Done: logged in successfully & last login updated !" + "\n")
    UserLoginCoroutine.manageButtons("enableOnlyClose", myActivity)
    myActivity.replaceFragment(myActivity.mainFragment)
    return
}
