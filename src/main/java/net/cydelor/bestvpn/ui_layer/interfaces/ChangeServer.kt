/*
 * Callback contract for handing a chosen Server to its implementer.
 */
package net.cydelor.bestvpn.ui_layer.interfaces

import net.cydelor.bestvpn.data_layer.models.Server

interface ChangeServer {
    fun newServer(server: Server)
}
