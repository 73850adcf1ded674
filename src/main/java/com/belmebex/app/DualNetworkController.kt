/*
 * Reads routing facts from a network's link properties for the Wi-Fi and cellular tools.
 */
package com.belmebex.app

import android.content.Context
import android.net.LinkProperties
import java.net.Inet4Address

@Suppress("UNUSED_PARAMETER")
class DualNetworkController(context: Context) {
    /**
     * The IPv4 gateway of the link's default route, or null when there is no such route (no link
     * properties, only on-link or IPv6 routes).
     */
    fun extractGatewayIp(linkProperties: LinkProperties?): String? =
        linkProperties?.routes
            ?.firstOrNull { it.isDefaultRoute && it.hasGateway() && it.gateway is Inet4Address }
            ?.gateway
            ?.hostAddress
}
