package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.GeoServer
import com.belmebex.app.lab.LabDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J1, J2, J3 and J7 through MainActivity's channel, in the lab. */
@RunWith(RobolectricTestRunner::class)
class DiagnosticsJobsTest {
    /**
     * A new UI is created for each test, so the events of one test never reach another.
     */
    private lateinit var ui: DartUi
    private lateinit var geo: GeoServer

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        geo = GeoServer()
        // The city, ISP and ASN stored here are the values the traceroute test expects back in
        // trace_hop_meta, where 64500 comes back as "AS64500".
        geo.put("203.0.113.5", "Lab City", "Labland", "LL", "Lab Transit", 64500)
        // geoLookupUrl is static on the engine, so each test points it at the server made for that
        // run.
        NetworkDiagnosticsEngine.geoLookupUrl = geo.baseUrl()
        ui = DartUi()
    }

    /**
     * Closes the per-test server so its port is freed before the next setUp makes another one.
     */
    @After
    fun tearDown() = geo.close()

    /**
     * Fails the test if no event of that type arrives before the timeout. It returns a copy, so
     * events that arrive later cannot change the list being asserted on.
     */
    private fun eventsUntil(type: String, timeoutMs: Long = 30_000): List<Map<String, Any>> {
        assertTrue("no $type event", ui.waitFor({ ui.events.any { it["type"] == type } }, timeoutMs))
        return ui.events.toList()
    }

    @Test
    fun pingStreamsRepliesWithStatisticsThenDone() {
        // With count 3 the test expects exactly one started event, three ping_reply events and one
        // done event. The sent counter of the replies runs 1, 2, 3.
        ui.call("startPing", "host", "192.168.77.1", "count", 3, "intervalMs", 200, "wifiOnly", true)
        val events = eventsUntil("done")
        assertEquals(listOf("started", "ping_reply", "ping_reply", "ping_reply", "done"), events.map { it["type"] })
        assertEquals("192.168.77.1", events[1]["ip"])
        assertEquals(listOf(1, 2, 3), events.filter { it["type"] == "ping_reply" }.map { it["sent"] })
        // events[3] is the third reply, so its lossPercent of 0.0 covers all three probes, each of
        // which was answered.
        assertEquals(0.0, events[3]["lossPercent"])
        assertEquals(false, events[3]["timedOut"])
    }

    @Test
    fun pingOfASilentAddressTimesOutWithFullLoss() {
        // The silent lab address leaves the single probe unanswered, so 1 lost out of 1 sent gives
        // a lossPercent of 100.0.
        ui.call("startPing", "host", "192.168.77.99", "count", 1)
        val reply = eventsUntil("done").single { it["type"] == "ping_reply" }
        assertEquals(true, reply["timedOut"])
        assertEquals(100.0, reply["lossPercent"])
    }

    @Test
    fun tracerouteTagsTheGatewayReachesTheTargetAndEnrichesIt() {
        ui.call("startTraceroute", "host", "203.0.113.5", "maxHops", 5)
        // Waits for both events, because the enrichment event and the done event are separate and
        // seeing one does not mean the other has arrived.
        assertTrue(ui.waitFor({ ui.events.any { it["type"] == "trace_hop_meta" } && ui.events.any { it["type"] == "done" } }, 30_000))
        val hops = ui.events.filter { it["type"] == "trace_hop" }
        assertEquals("192.168.77.1", hops.first()["ip"])
        // The first hop is the lab gateway, and the engine tags it as the local router.
        assertEquals("Local Router (LAN)", hops.first()["networkTag"])
        assertEquals("203.0.113.5", hops.last()["ip"])
        assertEquals(true, hops.last()["reachedTarget"])
        val meta = ui.events.single { it["type"] == "trace_hop_meta" }
        assertEquals(listOf("Lab City", "Lab Transit", "AS64500"), listOf(meta["city"], meta["isp"], meta["asn"]))
    }

    @Test
    fun tracerouteOfAnUnresolvableHostIsAnError() {
        // The .invalid top-level domain is reserved and never resolves, so the job ends with an
        // error event instead of any hops.
        ui.call("startTraceroute", "host", "no-such-host.invalid")
        assertEquals("Could not resolve IPv4 address for no-such-host.invalid.", eventsUntil("error").last()["message"])
    }

    @Test
    fun quickChecksTellAnsweringFromSilentHosts() {
        // quickPing returns its value directly instead of streaming events, and an answering host
        // gives a non-null value.
        assertNotNull(ui.call("quickPing", "host", "192.168.77.1").value)
        @Suppress("UNCHECKED_CAST")
        val results = ui.call("quickCheckHosts", "hosts", listOf("192.168.77.1", "192.168.77.99")).value as List<Map<String, Any?>>
        assertEquals(listOf(true, false), results.map { it["ok"] })
        // The silent host is reported with ok false and the note "Timeout", in the same order as
        // the hosts given.
        assertEquals("Timeout", results[1]["note"])
    }

    @Test
    fun lanScanListsGatewayPhoneAndNamedDevicesWithProgress() {
        ui.call("startLanDeviceScan")
        // The scan gets a 40-second timeout, longer than the other jobs get here.
        val events = eventsUntil("device_scan_done", 40_000)
        assertTrue(events.count { it["type"] == "device_scan_progress" } > 1)
        @Suppress("UNCHECKED_CAST")
        val devices = events.last()["devices"] as List<Map<String, Any?>>
        assertEquals(listOf("192.168.77.1", "192.168.77.10"), devices.take(2).map { it["ip"] })
        assertEquals(listOf("Router", "This Phone"), devices.take(2).map { it["role"] })
        val web = devices.single { it["ip"] == "192.168.77.20" }
        assertEquals(listOf("Lab Printer", "Printer"), listOf(web["hostname"], web["role"]))
        assertEquals("Device", devices.single { it["ip"] == "192.168.77.30" }["role"])
    }
}
