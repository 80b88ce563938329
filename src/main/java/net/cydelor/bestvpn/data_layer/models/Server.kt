/*
 * Holds one VPN server entry: its id, location, flag URL, minimum speed and availability fields,
 * plus the ovpn file value and optional username and password, which the constructor copies into
 * mutable properties.
 */
package net.cydelor.bestvpn.data_layer.models

class Server(//fields
    var id: String,
    var location: String,
    var flagUrl: String,
    ovpnFile: String,
    ovpnUsername: String?,
    ovpnPassword: String?,
    var minSpeed: String,
    var availabilityUrl: String?,
    var availability: String
) {
    var oVpnFile: String = ovpnFile
    var oVpnUsername: String? = ovpnUsername
    var oVpnPassword: String? = ovpnPassword
}
