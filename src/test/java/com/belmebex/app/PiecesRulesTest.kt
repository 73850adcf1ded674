/*
 * Checks the small shared pieces directly with the Robolectric application: TunnelStateBus
 * fan-out, UploadBody's block writing and counters, the Mbps arithmetic, the RSSI sort, the
 * private IPv4 test and gateway extraction. Each test builds its pieces fresh, except the bus,
 * which is a singleton and is detached again after use.
 */
package com.belmebex.app

import android.net.IpPrefix
import android.net.LinkProperties
import android.net.RouteInfo
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** The rules of the small pieces the jobs share. */
@RunWith(RobolectricTestRunner::class)
class PiecesRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aFailingTunnelSinkDoesNotStopTheOthers() {
        val got = mutableListOf<Any?>()
        // This sink throws on every delivery and is attached before the working one, so the
        // working sink only receives "up" if the bus goes on after the failure.
        val failing = StateSink { throw IllegalStateException("gone") }
        val working = StateSink { got += it["status"] }
        TunnelStateBus.INSTANCE.attach(failing)
        TunnelStateBus.INSTANCE.attach(working)
        TunnelStateBus.INSTANCE.publish(mapOf("status" to "up"))
        // Deliveries are posted to the main looper, and idling the looper runs them.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The bus is a singleton shared by all tests, so both sinks are removed again.
        TunnelStateBus.INSTANCE.detach(failing)
        TunnelStateBus.INSTANCE.detach(working)
        assertEquals("up", got.last())
    }

    /** Runs one upload body into a buffer: (bytes written, total, steady, done). */
    private fun upload(total: Long, warmupMs: Long, durationMs: Long, done: Boolean = false, cancelled: Boolean = false): List<Any> {
        // The engine's cancelled flag is set before any write, so a cancelled body writes nothing.
        val engine = SpeedTestEngine(app).apply { this.cancelled.set(cancelled) }
        val ulDone = AtomicBoolean(done)
        // Counters 1 and 2 form one pair and counters 3 and 4 another. The result reports 1 as
        // bytes written in total and 3 as steady bytes.
        val counters = List(5) { AtomicLong() }
        val sink = Buffer()
        UploadBody(total, ulDone, engine, counters[0], counters[1], counters[2], System.nanoTime(), warmupMs, counters[3], counters[4], durationMs)
            .writeTo(sink)
        // The body must add the same amount to both counters of each pair.
        assertEquals(counters[1].get(), counters[2].get())
        assertEquals(counters[3].get(), counters[4].get())
        return listOf(sink.size, counters[1].get(), counters[3].get(), ulDone.get())
    }

    @Test
    fun uploadBodiesSliceTheBlockCountSteadyBytesAfterWarmUpAndStopEarly() {
        // With 100,000 bytes, no warm-up and a long duration, every byte is written and counted as
        // steady, and done stays false.
        assertEquals(listOf(100_000L, 100_000L, 100_000L, false), upload(100_000, 0, 60_000))
        // A 60-second warm-up outlasts the whole write, so no bytes count as steady.
        assertEquals(listOf(100_000L, 100_000L, 0L, false), upload(100_000, 60_000, 60_000))
        // A duration of 0 ends the body after its first 65,536-byte block, which also sets done.
        assertEquals(listOf(65_536L, 65_536L, 65_536L, true), upload(100_000, 0, 0))
        // A body whose done flag is already set, or whose engine is cancelled, writes nothing.
        // Only the first case reports done as true.
        assertEquals(listOf(0L, 0L, 0L, true), upload(100_000, 0, 60_000, done = true))
        assertEquals(listOf(0L, 0L, 0L, false), upload(100_000, 0, 60_000, cancelled = true))
    }

    @Test
    fun speedsComeFromSteadyBytesOrElseFromTheWholePhase() {
        // mbps is bytes × 8 ÷ seconds ÷ 10⁶, so 1,250,000 bytes in 10⁹ ns gives 10 Mbps. Zero
        // nanoseconds gives 0 instead of a division error.
        assertEquals(10.0, SpeedTestEngine.mbps(1_250_000, 1_000_000_000), 0.0)
        assertEquals(0.0, SpeedTestEngine.mbps(1_250_000, 0), 0.0)
        val warmupEnd = SpeedTestEngine.WARMUP_MS * 1_000_000L
        // 2,500,000 steady bytes over the 1 s after warm-up gives 20 Mbps. With no steady bytes,
        // the whole 500,000 bytes over 1 s gives 4 Mbps.
        assertEquals(20.0, SpeedTestEngine.phaseMbps(9_000_000, 2_500_000, 0, warmupEnd + 1_000_000_000), 0.0)
        assertEquals(4.0, SpeedTestEngine.phaseMbps(500_000, 0, 0, 1_000_000_000), 0.0)
    }

    @Test
    fun missingOrNonIntSignalsSortAsMinus100() {
        // A missing value and a non-Int value both sort as −100. The missing one stays ahead of
        // "-40" because equal keys keep their input order.
        val aps = listOf(mapOf("rssi_dbm" to -101), mapOf("id" to "none"), mapOf("rssi_dbm" to "-40"), mapOf("rssi_dbm" to -60))
        val sorted = aps.sortedWith(RssiDescendingComparator())
        assertEquals(listOf(-60, null, "-40", -101), sorted.map { it["rssi_dbm"] })
    }

    @Test
    fun onlyRfc1918AddressesArePrivate() {
        val yes = listOf("10.0.0.1", "172.16.0.1", "172.31.255.255", "192.168.0.1")
        val no = listOf("172.15.0.1", "172.32.0.1", "11.0.0.1", "192.169.0.1", "127.0.0.1", "169.254.1.1", "100.64.0.1",
            "192.168.1", "192.168.1.256", "192.168.1.-1", "a.b.c.d", "")
        // Only 10/8, 172.16/12 and 192.168/16 count as private. Neighbouring ranges, loopback,
        // link-local, CGNAT and malformed strings are all rejected.
        assertEquals(yes.map { true } + no.map { false }, (yes + no).map { ItpProtocol.isPrivateIPv4(it) })
    }

    @Test
    fun theGatewayIsTheIpv4GatewayOfTheDefaultRoute() {
        val controller = DualNetworkController(app)
        val lp = LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(IpPrefix("192.168.77.0/24"), InetAddress.getByName("192.168.77.254"), "wlan0"))
            addRoute(RouteInfo(IpPrefix("::/0"), InetAddress.getByName("fe80::1"), "wlan0"))
        }
        assertNull(controller.extractGatewayIp(lp))
        lp.addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.77.1"), "wlan0"))
        assertEquals("192.168.77.1", controller.extractGatewayIp(lp))
        assertNull(controller.extractGatewayIp(null))
    }
}
