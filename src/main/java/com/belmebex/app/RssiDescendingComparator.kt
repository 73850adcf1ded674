/*
 * Compares b against a, so ascending sort utilities give strongest-first order, and non-Int values
 * also count as -100.
 */
package com.belmebex.app

// Orders maps by their "rssi_dbm" value, strongest first; a missing value counts as -100.
internal class RssiDescendingComparator<T : Any?> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        val rb = (b as? Map<*, *>)?.get("rssi_dbm") as? Int ?: -100
        val ra = (a as? Map<*, *>)?.get("rssi_dbm") as? Int ?: -100
        return rb.compareTo(ra)
    }
}
