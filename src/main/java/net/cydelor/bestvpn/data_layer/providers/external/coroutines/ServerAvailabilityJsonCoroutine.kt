/*
 * Reads a server's availability over HTTP on a background coroutine and hands the figure to the UI
 * on the main thread. A failed request or a missing field logs an error and returns before any UI
 * work. The figure is kept on the shared Server object.
 */
package net.cydelor.bestvpn.data_layer.providers.external.coroutines

import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cydelor.bestvpn.MainActivity
import net.cydelor.bestvpn.R
import net.cydelor.bestvpn.data_layer.models.Server
import net.cydelor.bestvpn.domain_layer.MyLogger
import net.cydelor.bestvpn.ui_layer.ui.MainFragment
import org.json.JSONObject

object ServerAvailabilityJsonCoroutine {

    private const val coroutineName = "ServerAvailability"

    // Reads the server's availability document, a JSON object whose "availability" field is the
    // number of free connections, then shows it on the main screen and in the drawer
    fun updateAvailability(server: Server, mainFragment: MainFragment, myActivity: MainActivity) {
        GlobalScope.launch {
            try {
                val json = JSONObject(URL(server.availabilityUrl).readText())
                server.availability = json.getString("availability")
                MyLogger.v("$coroutineName | Coroutine Thread | ${server.id} availability: ${server.availability}")
            } catch (e: Exception) {
                MyLogger.e("$coroutineName | Coroutine Thread | ${server.id} availability not read: $e")
                return@launch
            }
            withContext(Dispatchers.Main) {
                // The label changes only if the fragment still shows this server, since the reply
                // may arrive after the user picked another one. The drawer is redrawn in either
                // case and reads the figure from each Server.
                if (mainFragment.server == server) {
                    mainFragment.availableConnectionsTv.text =
                        myActivity.getString(R.string.available_vpn_connections) + " " + server.availability
                }
                myActivity.serverListRVAdapter.notifyDataSetChanged()
            }
        }
    }
}
