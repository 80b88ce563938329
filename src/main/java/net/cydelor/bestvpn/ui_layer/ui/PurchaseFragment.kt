/*
 * Lets the user choose a subscription length and a payment method, stores the choice in the shared
 * AppVar fields, then switches the host activity to its payment fragment. onViewCreated clears
 * those AppVar fields and builds one radio button per entry of AppConst.PURCHASE_AMOUNTS, reading
 * PURCHASED_SUBS and PURCHASE_OFFERS at the same index as parallel arrays. The pay button's
 * enabled state follows the legals checkbox, and onResume unchecks that box whenever the fragment
 * returns to the foreground.
 */
package net.cydelor.bestvpn.ui_layer.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup

import androidx.fragment.app.Fragment

import java.time.LocalDate

import net.cydelor.bestvpn.AppConst
import net.cydelor.bestvpn.AppVar
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.domain_layer.DateTime
import net.cydelor.bestvpn.domain_layer.MyLogger

class PurchaseFragment : Fragment() {

    private lateinit var purchaseFragLegalsCheckbox: CheckBox
    private lateinit var myActivity: MainActivity

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_purchase, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MyLogger.v("Main Thread | User comes on PurchaseFragment")

        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity; views are also looked up through this activity rather than the fragment
        // view.
        myActivity = activity as MainActivity

        val tokensGroup =
            myActivity.findViewById<RadioGroup>(R.id.purchaseFragTokensRadioGroup)!!
        val payMethodGroup =
            myActivity.findViewById<RadioGroup>(R.id.purchaseFragPayMethodRadioGroup)!!
        val paypalButton = myActivity.findViewById<RadioButton>(R.id.purchaseFragRadioButtonPaypal)!!
        val stripeButton = myActivity.findViewById<RadioButton>(R.id.purchaseFragRadioButtonStripe)!!
        val payButton = myActivity.findViewById<Button>(R.id.purchaseFragPayButton)!!
        purchaseFragLegalsCheckbox =
            myActivity.findViewById<CheckBox>(R.id.purchaseFragLegalsCheckbox)!!

        // Clearing the shared purchase state here means a choice from an earlier visit does not
        // carry over.
        AppVar.purchasedSubscription = 0
        AppVar.purchaseAmount = ""
        AppVar.paymentPartner = ""

        for (amount in AppConst.PURCHASE_AMOUNTS) {
            val radioButton = RadioButton(context)
            // The index becomes the button id, and the click handlers use that id directly as the
            // index into PURCHASED_SUBS and PURCHASE_AMOUNTS; for example, the third amount gets
            // id 2.
            val i = AppConst.PURCHASE_AMOUNTS.indexOf(amount)
            radioButton.id = i
            // Checking the first button gives the group a valid checked id of 0 before any tap.
            if (radioButton.id == 0) {
                radioButton.isChecked = true
            }
            val radioButtonText : String
            // A count of exactly 1 gives the singular "month"; any other count gives "month(s)".
            if (AppConst.PURCHASED_SUBS[i] == 1)
                    radioButtonText = "${AppConst.PURCHASED_SUBS[i]} month -> ${AppConst.PURCHASE_AMOUNTS[i]}"
            else
                radioButtonText = "${AppConst.PURCHASED_SUBS[i]} month(s) -> ${AppConst.PURCHASE_AMOUNTS[i]}"

            // An empty offer string adds no suffix; otherwise the offer text is appended as "
            // (offer discount)".
            radioButton.text =
                if (AppConst.PURCHASE_OFFERS[i] == "") radioButtonText
                else radioButtonText + " (" + AppConst.PURCHASE_OFFERS[i] + " discount)"

            tokensGroup.addView(radioButton)
        }
        // PayPal is preselected so the pay handler finds a checked payment method.
        paypalButton.isChecked = true
        purchaseFragLegalsCheckbox.setOnClickListener {
            payButton.isEnabled = purchaseFragLegalsCheckbox.isChecked
        }

        // Logs the end date of the selected subscription
        tokensGroup.setOnClickListener {
            AppVar.purchasedSubscription = AppConst.PURCHASED_SUBS[tokensGroup.checkedRadioButtonId]
            // LocalDate.parse expects an ISO yyyy-MM-dd string and throws DateTimeParseException
            // otherwise; plusMonths clamps to the last valid day of the target month.
            val subscriptionTill = LocalDate.parse(DateTime.onlineDate()).plusMonths(
                AppVar.purchasedSubscription.toLong()).toString()
            MyLogger.v(" >>> $subscriptionTill")
        }

        payButton.setOnClickListener {
            AppVar.purchasedSubscription = AppConst.PURCHASED_SUBS[tokensGroup.checkedRadioButtonId]
            AppVar.purchaseAmount = AppConst.PURCHASE_AMOUNTS[tokensGroup.checkedRadioButtonId]

            // If neither id matches, paymentPartner keeps the empty value set on entry.
            if (payMethodGroup.checkedRadioButtonId == paypalButton.id) {
                AppVar.paymentPartner = "PayPal"
            } else if (payMethodGroup.checkedRadioButtonId == stripeButton.id) {
                AppVar.paymentPartner = "Stripe"
            }

            myActivity.replaceFragment(myActivity.paymentFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        // The user has to tick the legal terms again every time the fragment resumes.
        purchaseFragLegalsCheckbox.isChecked = false
    }
}
