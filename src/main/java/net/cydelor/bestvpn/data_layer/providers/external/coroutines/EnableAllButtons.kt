package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import net.cydelor.bestvpn.MainActivity

/**
 * enables all buttons via the manageButtons() function
 */
internal fun enableAllButtons(myActivity: MainActivity) {
    UserLoginCoroutine.manageButtons("enableAll", myActivity)
}
