/*
 * Prepares a login attempt once the inputs are complete: asks manageButtons to disable all
 * buttons, copies the password and email text into shared AppVar fields, then logs a progress
 * line.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.EditText
import android.widget.TextView
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity

suspend fun logInInputsCompleteNotice(myActivity: MainActivity, loginFragEditTextPassword: EditText,loginFragEditTextMail: EditText,logsTextView: TextView){
    UserLoginCoroutine.manageButtons("disableAll", myActivity)

    AppVar.subscriberPasswordInput = loginFragEditTextPassword.text.toString()
    AppVar.subscriberMailInput = loginFragEditTextMail.text.toString()
    logsTextView.append(" user inputs complete" + "\n")
}
