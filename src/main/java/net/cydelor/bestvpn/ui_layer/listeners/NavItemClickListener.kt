/*
 * Callback contract that reports a clicked navigation item by its index.
 */
package net.cydelor.bestvpn.ui_layer.listeners

interface NavItemClickListener {
    fun clickedItem(index: Int)
}
