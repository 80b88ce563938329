package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.TextView

suspend fun logInSuccessNotice(logsTextView: TextView){
    logsTextView.append(" logged in successfully" + "\n")
    // userData must hold at least six entries, or index 5 fails.
    val userData = UserLoginCoroutine.userData
    // index 5 holds the previously stored last login time
    logsTextView.append(" your last log in was : GMT " + userData[5] + "\n")
}
