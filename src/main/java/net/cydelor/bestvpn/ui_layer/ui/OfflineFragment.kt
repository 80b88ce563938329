/*
 * Shows the offline screen with the app version name and hides the activity's legal text view.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.MyLogger

class OfflineFragment: Fragment() {

    private lateinit var myActivity: MainActivity
    private lateinit var versionTv: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_offline, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        MyLogger.v("Main Thread | User comes on OfflineFragment")

        myActivity = activity as MainActivity

        // findViewById on the activity returns the first view with this id anywhere in its layout.
        versionTv = myActivity.findViewById(R.id.tv_version)
        versionTv.text = AppVar.appVerName

        // Nothing in this fragment makes the legal text visible again, so it stays hidden after
        // leaving this screen unless other code restores it.
        myActivity.legalTv.visibility = View.GONE

    }

}
