/*
 * Shows the registration screen: the view is inflated from its layout, then onViewCreated finds
 * the fields and buttons through the hosting MainActivity, empties them and sets the click
 * listeners. The register button hides the keyboard and, only while Network.isOnline() is true,
 * passes the activity to UserRegisterCoroutine.registerNewSubscriber; offline, the click does
 * nothing more. The close button swaps this fragment for the activity's mainFragment.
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
import net.cydelor.bestvpn.data_layer.providers.external.coroutines.UserRegisterCoroutine
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.domain_layer.Network
import net.cydelor.bestvpn.ui_layer.ui.utils.UxUtils

class UserRegisterFragment: Fragment() {
	// views
	private lateinit var myActivity: MainActivity
	/**
	 * These are assigned in onViewCreated from the activity, so reading any of them before that
	 * call throws an uninitialized-property exception.
	 */
	private lateinit var registerFragEditTextMail: EditText
	private lateinit var registerFragEditTextPassword: EditText
	private lateinit var registerFragButton1: Button
	private lateinit var registerFragButtonClose: Button
	private lateinit var logsTextView: TextView


	// fragment procedures
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// attachToRoot is false, so the fragment manager adds the view to the container, not the
		// inflater.
		return inflater.inflate(R.layout.fragment_user_register, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		// log, for debug
		MyLogger.v("Main Thread | User comes on UserRegisterFragment")

		// self attributes
		myActivity = activity as MainActivity

		// views
		registerFragEditTextMail = myActivity.findViewById(R.id.registerFragEditTextMail)
		registerFragEditTextPassword = myActivity.findViewById(R.id.registerFragEditTextPassword)
		registerFragButton1 = myActivity.findViewById(R.id.registerFragButton1)
		logsTextView = myActivity.findViewById(R.id.registerFragTextViewLogs)
		registerFragButtonClose = myActivity.findViewById(R.id.registerFragButtonClose)

		// UX, keep the layout as is when the keyboard shows
		myActivity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

		// UX initialize edit text if it was before
		registerFragEditTextMail.setText("")
		// The fields are cleared on every onViewCreated, so text typed earlier is lost when the
		// fragment's view is created again.
		registerFragEditTextPassword.setText("")

		// UX for logs
		logsTextView.movementMethod = ScrollingMovementMethod()
		logsTextView.setText("")

		// UX for clic => hide keyboard if mail edittext loose focus && password edittext loose focus
		view.findViewById<View>(R.id.registerFragScreen).setOnClickListener {
			// A tap on the background hides the keyboard only when neither field has focus; a tap
			// while a field has focus leaves the keyboard shown.
			if (!registerFragEditTextMail.hasFocus() && !registerFragEditTextPassword.hasFocus()) {
				UxUtils.hideKeyboard(myActivity)
			}
		}

		// button 1
		registerFragButton1.setOnClickListener {
			// UX
			UxUtils.hideKeyboard(myActivity)

			// log, for debug
			MyLogger.v("Main Thread | Connection internet : ${Network.isOnline()}")
			if (Network.isOnline()) {
				UserRegisterCoroutine.registerNewSubscriber(
					myActivity
				)



			}
		}

		// close button
		registerFragButtonClose.setOnClickListener {
			// replace fragment by mainFragment
			myActivity.replaceFragment(
				myActivity.mainFragment
			)
		}
	}
}
