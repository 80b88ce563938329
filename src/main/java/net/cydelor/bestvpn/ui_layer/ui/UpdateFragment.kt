/*
 * Shows the current app version from AppVar.appVerName and makes the links in the webpage text
 * view respond to taps.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.MyLogger

class UpdateFragment : Fragment() {

    private lateinit var myActivity: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_update, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MyLogger.v("Main Thread | User comes on UpdateFragment")

        myActivity = activity as MainActivity
        val updateTvVersion = myActivity.findViewById<TextView>(R.id.update_tv_version)
        val updateTvWebpage = myActivity.findViewById<TextView>(R.id.update_tv_webpage)
        updateTvVersion.text = "Version " + AppVar.appVerName
        // Without LinkMovementMethod, link spans in the text are drawn but ignore taps.
        updateTvWebpage.movementMethod = LinkMovementMethod.getInstance()
    }
}
