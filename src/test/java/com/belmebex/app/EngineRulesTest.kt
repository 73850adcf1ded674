/*
 * Calls NetworkDiagnosticsEngine directly, and reaches its private helpers through invokePrivate,
 * to pin down the rules its jobs rest on. These rules cover input clamping, host checks, address
 * tags, subnet and band arithmetic, signal and connection thresholds, traffic rates, public-info
 * caching and ARP parsing. Streaming jobs add events from engine threads to a synchronized list,
 * while the test thread polls that list with waitFor. Shadow ConnectivityManager networks added
 * inside a test change what getWifiMetrics reports. GeoServer counts its lookups, which shows when
 * the engine used its cache.
 */
package com.belmebex.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import com.belmebex.app.lab.GeoServer
import com.belmebex.app.lab.LabDevice
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.URL
import java.util.Collections

/** The rules NetworkDiagnosticsEngine's jobs rest on, in the lab. */
@RunWith(RobolectricTestRunner::class)
class EngineRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var device: LabDevice
    private lateinit var engine: NetworkDiagnosticsEngine
    /**
     * The list is synchronized because engine callbacks add to it from worker threads while the
     * test thread reads it. Readers copy it before they iterate.
     */
    private val events = Collections.synchronizedList(mutableListOf<Map<String, Any?>>())

    @Before
    fun setUp() {
        device = LabDevice.install(app)
        engine = NetworkDiagnosticsEngine(app)
    }

    /**
     * Checks the condition every 20 ms. It returns false once the deadline has passed, so callers
     * wrap it in assertTrue.
     */
    private fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(20)
        }
        return true
    }

    /**
     * Iterates over a copy so that appends arriving at the same time cannot break the loop. It
     * throws if no event of that type exists.
     */
    private fun first(type: String) = events.toList().first { it["type"] == type }

    @Test
    fun hostsAreSanitisedAndOnlySafeNamesPass() {
        assertEquals("router.local", engine.invokePrivate("sanitizeHost", " HTTPS://Router.Local:8080/admin "))
        assertEquals("10.0.0.1", engine.invokePrivate("sanitizeHost", "http://10.0.0.1/x"))
        // The expected results are: 120 characters accepted and 121 rejected; a leading hyphen, an
        // underscore and a blank rejected; a dotted name with a hyphen accepted.
        val valid = listOf("a".repeat(120), "a".repeat(121), "-c", "a_b", " ", "host-1.lan")
            .map { engine.invokePrivate("isValidHost", it) }
        assertEquals(listOf(true, false, false, false, false, true), valid)
    }

    @Test
    fun pingClampsItsInputsAndReportsThePayloadOfTheReply() {
        // The inputs are count 1000, size 100 and interval 50. The started event reports count 500
        // and interval 200, so count is capped at 500 and the interval is raised to 200 ms, while
        // size 100 passes unchanged.
        engine.startPing("192.168.77.1", 1000, packetSize = 100, intervalMs = 50) { events += it }
        assertTrue(waitFor(10_000) { events.any { it["type"] == "ping_reply" } })
        engine.stop()
        assertEquals(listOf(500, 100, 200L, false), listOf("count", "packetSize", "intervalMs", "continuous").map { first("started")[it] })
        // wireBytes is the payload plus the 8-byte ICMP echo header: 100 + 8 = 108.
        assertEquals(listOf(100, 108), listOf("packetSize", "wireBytes").map { first("ping_reply")[it] })
        // Waiting half a second after stop shows that a stopped run sends no done event.
        Thread.sleep(500)
        assertTrue(events.none { it["type"] == "done" })

        events.clear()
        // Count 0 makes the run continuous. Size 5 is raised to 16, and the 60-second interval is
        // capped at 10,000 ms.
        engine.startPing("192.168.77.1", 0, packetSize = 5, intervalMs = 60_000) { events += it }
        assertTrue(waitFor(10_000) { events.any { it["type"] == "ping_reply" } })
        engine.stop()
        assertEquals(listOf(0, 16, 10_000L, true), listOf("count", "packetSize", "intervalMs", "continuous").map { first("started")[it] })
        // round1 keeps one decimal place: 33.333… becomes 33.3 and 66.666… becomes 66.7.
        assertEquals(listOf(33.3, 66.7), listOf(100.0 / 3, 200.0 / 3).map { engine.invokePrivate("round1", it) })
    }

    @Test
    fun tracerouteStopsAtTheHopLimitAndAfterFourSilentHopsFromHopTen() {
        // Even with a hop limit of 0, the trace still probes hop 1 and reports only the gateway
        // there.
        engine.startTraceroute("203.0.113.5", 0, { events += it })
        assertTrue(waitFor(10_000) { events.any { it["type"] == "done" } })
        assertEquals(listOf(1 to "192.168.77.1"), events.filter { it["type"] == "trace_hop" }.map { it["hop"] to it["ip"] })

        events.clear()
        // The lab does not route this address, so every hop after the gateway is silent. Hops 2 to
        // 10 are all silent, yet the trace runs to hop 10 before it stops. So the four-silent-hops
        // stop only applies from hop ten onward, well short of the limit of 30.
        engine.startTraceroute("203.0.113.99", 30, { events += it })
        assertTrue(waitFor(60_000) { events.any { it["type"] == "done" } })
        val hops = events.filter { it["type"] == "trace_hop" }
        assertEquals((1..10).toList(), hops.map { it["hop"] })
        assertTrue(hops.drop(1).all { it["ip"] == "*" && it["timedOut"] == true })
    }

    @Test
    fun addressesGetLocalTagsSubnetsAndBandsByTheirRanges() {
        val tags = listOf("10.0.0.1" to 1, "10.0.0.1" to 2, "100.64.0.1" to 3, "100.128.0.1" to 3, "127.0.0.1" to 3, "169.254.1.1" to 3, "8.8.8.8" to 3)
            .map { (ip, hop) -> engine.invokePrivate("classifyLocalIp", ip, hop) }
        assertEquals(
            listOf("Local Router (LAN)", "Private Network (LAN)", "ISP Private Network (CGNAT)", "", "Local Network", "Local Network", ""),
            tags,
        )
        val cidrs = listOf("192.168.77.10" to 24, "200.1.2.3" to 9, "10.1.2.3" to 40, "10.1.2.3" to 4, "10.1.2" to 24)
            .map { (ip, prefix) -> engine.invokePrivate("computeSubnetCidr", ip, prefix) }
        assertEquals(listOf("192.168.77.0/24", "200.0.0.0/9", "10.1.2.3/32", "10.0.0.0/8", ""), cidrs)
        // The expected channels are (f−2407)/5 on 2.4 GHz with 2484 as channel 14, (f−5000)/5 on 5
        // GHz (5180→36, 5885→177) and (f−5950)/5 on 6 GHz (5955→1, 7115→233). 5000 lies in no
        // band.
        val bands = listOf(2412, 2437, 2484, 5180, 5885, 5955, 7115, 5000)
            .map { engine.invokePrivate("frequencyToBandAndChannel", it) }
        assertEquals(
            listOf("2.4 GHz" to 1, "2.4 GHz" to 6, "2.4 GHz" to 14, "5 GHz" to 36, "5 GHz" to 177, "6 GHz" to 1, "6 GHz" to 233, "" to 0),
            bands,
        )
    }

    @Test
    fun signalQualityAndConnectionModeFollowTheirThresholdsAndOrder() {
        // Each value is written to the lab RSSI before a fresh read. The expected bands are ≥−55
        // Excellent, −56…−67 Good, −68…−75 Fair, −76 Weak, and −130 Offline.
        val quality = listOf(-55, -56, -67, -68, -75, -76, -130).map {
            device.info.rssi = it
            engine.getWifiMetrics()["signalQuality"]
        }
        assertEquals(listOf("Excellent", "Good", "Good", "Fair", "Fair", "Weak", "Offline"), quality)

        val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Adds a connected cellular network with the internet capability, next to the lab's Wi-Fi.
        val cell = ShadowNetwork.newInstance(ConnectivityManager.TYPE_MOBILE)
        cm.addNetwork(cell, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        cm.setNetworkCapabilities(cell, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        // The order of the three reads matters. Validated Wi-Fi reads as "Wi-Fi" even while
        // cellular is present. Unvalidated Wi-Fi plus cellular reads as dual mode. Unvalidated
        // Wi-Fi alone reads as having no internet.
        val modes = mutableListOf(engine.getWifiMetrics()["connectionMode"])
        val wifiCaps = app.getSystemService(ConnectivityManager::class.java)!!.getNetworkCapabilities(device.wifi)!!
        // The edited capabilities are written back with setNetworkCapabilities before the next
        // read.
        shadowOf(wifiCaps).removeCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        cm.setNetworkCapabilities(device.wifi, wifiCaps)
        modes += engine.getWifiMetrics()["connectionMode"]
        cm.removeNetwork(cell)
        modes += engine.getWifiMetrics()["connectionMode"]
        assertEquals(listOf("Wi-Fi", "Dual Mode (Wi-Fi + Cellular)", "Wi-Fi (No Internet)"), modes)
        cm.clearAllNetworks()
        // With no networks at all, the mode is Offline.
        assertEquals("Offline", engine.getWifiMetrics()["connectionMode"])
    }

    @Test
    fun trafficRatesNeedABaselineAnd400MsAndAResetStartsOver() {
        val geo = GeoServer()
        // The first call sets the baseline: it reports support, a rate of zero and zero session
        // bytes.
        assertEquals(listOf(true, 0L, 0L), listOf("supported", "rxBps", "sessionRxBytes").map { engine.getPhoneTrafficStats()[it] })
        // A real local HTTP fetch moves the device's byte counters.
        URL(geo.baseUrl() + "/198.51.100.1").readBytes()
        val quick = engine.getPhoneTrafficStats()
        // The session bytes have grown, but the rate stays 0 because less than 400 ms has passed
        // since the baseline.
        assertEquals(0L, quick["rxBps"])
        assertTrue(quick["sessionRxBytes"] as Long > 0L)
        // 450 ms is past the 400 ms window, so the next read reports a rate.
        Thread.sleep(450)
        assertTrue(engine.getPhoneTrafficStats()["rxBps"] as Long > 0L)
        // sessionReset zeroes both the rate and the session byte count.
        assertEquals(listOf(0L, 0L), listOf("rxBps", "sessionRxBytes").map { engine.getPhoneTrafficStats(sessionReset = true)[it] })
        geo.close()
    }

    @Test
    fun publicInfoRejectsPrivateAnswersAndCachesOnlyDefaultRouteSuccesses() {
        // This server hands out a private address as the public one. Both the default-route call
        // and the per-network call must reject it and return only success false.
        val private = GeoServer("192.168.77.10")
        private.put("192.168.77.10", "Here", "Labland", "LL", "Lab ISP", 64501)
        NetworkDiagnosticsEngine.geoLookupUrl = private.baseUrl()
        NetworkDiagnosticsEngine.ipEchoUrls = private.echoUrls()
        assertEquals(mapOf("success" to false), engine.getPublicNetworkInfo())
        assertEquals(mapOf("success" to false), engine.getPublicNetworkInfo(device.wifi))
        private.close()

        val geo = GeoServer()
        geo.put("127.0.0.1", "Phone Town", "Labland", "LL", "Lab ISP", 64501)
        NetworkDiagnosticsEngine.geoLookupUrl = geo.baseUrl()
        // Two per-network calls make two lookups, so per-network results are not cached.
        engine.getPublicNetworkInfo(device.wifi)
        engine.getPublicNetworkInfo(device.wifi)
        assertEquals(2, geo.lookups.get())
        // Two default-route calls add only one more lookup (3 in total), so the second call is
        // answered from the cache.
        engine.getPublicNetworkInfo()
        engine.getPublicNetworkInfo()
        assertEquals(3, geo.lookups.get())
        // forceRefresh bypasses the cache and makes a fourth lookup.
        engine.getPublicNetworkInfo(forceRefresh = true)
        assertEquals(4, geo.lookups.get())
        geo.close()
    }

    @Test
    fun theArpTableKeepsCompleteEntriesWithUppercaseMacs() {
        // Pinging fills the lab ARP table. Only the host that answered gets a complete entry.
        engine.quickPingMs("192.168.77.1")
        engine.quickPingMs("192.168.77.99")
        @Suppress("UNCHECKED_CAST")
        val arp = engine.invokePrivate("readArpTableSafe") as Map<String, String>
        val mac = arp.getValue("192.168.77.1")
        // The MAC is six uppercase hex pairs separated by colons.
        assertTrue(mac, mac.matches(Regex("([0-9A-F]{2}:){5}[0-9A-F]{2}")))
        assertFalse(arp.containsKey("192.168.77.99"))
    }
}
