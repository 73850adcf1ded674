/*
 * Immutable record of one neighbouring access point: identity, band, frequency placement, signal
 * strength and isSelf flag.
 */
package com.belmebex.app

data class NeighborAp(
    val ssid: String,
    val bssid: String,
    val band: String,
    val channel: Int,
    val freqMhz: Int,
    val centerFreqMhz: Int,
    val widthMhz: Int,
    val rssiDbm: Int,
    val isSelf: Boolean,
)
