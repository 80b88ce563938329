/*
 * Shows the guest screen, whose two buttons send the user to the login or the registration
 * fragment held by MainActivity.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.fragment.app.Fragment

import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.MyLogger

class GuestFragment: Fragment() {

    private lateinit var myActivity: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_guest, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MyLogger.v("Main Thread | User comes on GuestFragment")

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        myActivity = activity as MainActivity

        // Button
        val guestFragLoginButton = myActivity.findViewById<Button>(R.id.guestFragLoginButton)
        // Both buttons are looked up through the activity's whole view tree rather than through
        // the view passed in.
        val guestFragRegisterButton = myActivity.findViewById<Button>(R.id.guestFragRegisterButton)

        // Clicks pass the fragment held by the activity to replaceFragment, which performs the
        // swap.
        guestFragLoginButton.setOnClickListener {
            myActivity.replaceFragment(myActivity.userLoginFragment)
        }

        guestFragRegisterButton.setOnClickListener {
            myActivity.replaceFragment(myActivity.userRegisterFragment)
        }

    }
}
