/*
 * Provides the login screen, with mail and password fields, a login button, a forgotten-password
 * button and a close button that returns to the activity's main fragment. Each time the view is
 * created, both fields and the log view are cleared. The two action buttons hide the keyboard and
 * start their coroutine only when Network.isOnline() reports a connection. Otherwise the tap only
 * writes a log line. Both coroutines receive just the activity, not the typed text.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UserLoginCoroutine
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UserMailPasswordCoroutine
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.domain_layer.Network
import net.cydelor.bestvpn.ui_layer.ui.utils.UxUtils

class UserLoginFragment : Fragment() {

    private lateinit var loginFragEditTextMail: EditText
    private lateinit var loginFragEditTextPassword: EditText
    private lateinit var loginFragButton1: Button
    private lateinit var loginFragButton2: Button
    private lateinit var loginFragButtonClose: Button
    private lateinit var logsTextView: TextView

    private lateinit var myActivity: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MyLogger.v("Main Thread | User comes on UserLoginFragment")

        myActivity = activity as MainActivity

        loginFragEditTextMail = myActivity.findViewById(R.id.loginFragEditTextMail)
        loginFragEditTextPassword = myActivity.findViewById(R.id.loginFragEditTextPassword)
        loginFragButton1 = myActivity.findViewById(R.id.loginFragButton1)
        loginFragButton2 = myActivity.findViewById(R.id.loginFragButton2)
        logsTextView = myActivity.findViewById(R.id.loginFragTextViewLogs)
        loginFragButtonClose = myActivity.findViewById(R.id.loginFragButtonClose)

        // This applies to the whole activity window, so the layout is neither resized nor panned
        // when the keyboard opens.
        myActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        loginFragEditTextMail.setText("")
        loginFragEditTextPassword.setText("")
        // Lets the log text scroll once it grows taller than the view.
        logsTextView.movementMethod = ScrollingMovementMethod()
        logsTextView.text = ""

        // A tap on the background hides the keyboard only when neither input field has focus.
        view.findViewById<View>(R.id.loginFragScreen).setOnClickListener {
            if (!loginFragEditTextMail.hasFocus()) {
                if (!loginFragEditTextPassword.hasFocus()) {
                    UxUtils.hideKeyboard(myActivity)
                }
            }
        }

        loginFragButton1.setOnClickListener {
            UxUtils.hideKeyboard(myActivity)
            MyLogger.v("Main Thread | Connection internet : ${Network.isOnline()}")
            if (Network.isOnline()) {
                // Starts the login request.
                UserLoginCoroutine.logInSubscriber(myActivity)
            }
        }

        loginFragButton2.setOnClickListener {
            UxUtils.hideKeyboard(myActivity)
            MyLogger.v("Main Thread | Connection internet : ${Network.isOnline()}")
            if (Network.isOnline()) {
                // Starts the forgotten-password mail request.
                UserMailPasswordCoroutine.sendForgotPasswordMail(myActivity)
            }
        }

        loginFragButtonClose.setOnClickListener {
            // Leaves the screen without clearing the fields; they are reset the next time the view
            // is created.
            myActivity.replaceFragment(myActivity.mainFragment)
        }
    }
}
