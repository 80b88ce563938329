/*
 * Keyboard and resource helpers for the UI: hideKeyboard closes the soft keyboard for the
 * activity's focused view, and getImgURL builds a resource URI string.
 */
package net.cydelor.bestvpn.ui_layer.ui.utils

import android.content.Context
import android.net.Uri
import android.util.Log
import android.view.inputmethod.InputMethodManager
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R

object UxUtils {
	fun hideKeyboard(activity: MainActivity) {
		try {
			val inputManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

			// throws when no view has focus, caught below
			val view = activity.currentFocus!!

			inputManager.hideSoftInputFromWindow(view.windowToken, 0)
		} catch (e: Exception) {
			// Failures, including having no focused view, are only logged, so callers never get an
			// exception.
			Log.d("PROFILE KEYBOARD ERROR", e.toString())
		}
	}

	// resource URI of an image
	fun getImgURL(resourceId: Int): String {
		return Uri.parse("android.resource://" + R::class.java.getPackage()!!.name + "/" + resourceId).toString()
	}
}
