/*
 * Sets the enabled flags of the three login buttons, looked up by id on every call, to one of
 * three fixed patterns chosen by an action string.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import android.widget.Button
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R

suspend fun applyButtonStates(myActivity: MainActivity, action: String){
    val button1 : Button = myActivity.findViewById(R.id.loginFragButton1)
    val button2 : Button = myActivity.findViewById(R.id.loginFragButton2)
    val button3 : Button = myActivity.findViewById(R.id.loginFragButtonClose)

    // An action other than these three matches no branch, so every button keeps its current state.
    when(action) {
        "enableAll" -> {
            button1.isEnabled = true
            button2.isEnabled = true
            button3.isEnabled = true
        }

        "disableAll" -> {
            button1.isEnabled = false
            button2.isEnabled = false
            button3.isEnabled = false
        }

        "enableOnlyClose" -> {
            button1.isEnabled = false
            button2.isEnabled = false
            button3.isEnabled = true
        }
    }
}
