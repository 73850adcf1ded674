/*
 * Address rules shared by the diagnostics tools.
 */
package com.belmebex.app

object ItpProtocol {
    /**
     * True only for a dotted-quad IPv4 literal in the RFC 1918 private ranges 10.0.0.0/8,
     * 172.16.0.0/12 and 192.168.0.0/16. Loopback, link-local, CGNAT, names and malformed text
     * give false.
     */
    fun isPrivateIPv4(value: String): Boolean {
        val parts = value.trim().split(".")
        if (parts.size != 4) return false
        val octets = parts.map { part ->
            if (part.isEmpty() || part.length > 3 || !part.all { it in '0'..'9' }) return false
            part.toInt().takeIf { it <= 255 } ?: return false
        }
        return octets[0] == 10 ||
            (octets[0] == 172 && octets[1] in 16..31) ||
            (octets[0] == 192 && octets[1] == 168)
    }
}
