package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.GeoServer
import com.belmebex.app.lab.LabDevice
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.URL

/** J4, J5, J6 and J8 through MainActivity's channel, in the lab. */
@RunWith(RobolectricTestRunner::class)
class WifiJobsTest {
    private lateinit var ui: DartUi
    private lateinit var geo: GeoServer

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        geo = GeoServer()
        geo.put("127.0.0.1", "Phone Town", "Labland", "LL", "Lab ISP", 64501)
        NetworkDiagnosticsEngine.geoLookupUrl = geo.baseUrl()
        NetworkDiagnosticsEngine.ipEchoUrls = geo.echoUrls()
        ui = DartUi()
    }

    @After
    fun tearDown() = geo.close()

    @Suppress("UNCHECKED_CAST")
    private fun map(method: String, vararg args: Any?) = ui.call(method, *args).value as Map<String, Any?>

    @Test
    fun wifiMetricsDescribeTheLabLink() {
        val m = map("getWifiMetrics")
        assertEquals(
            listOf("192.168.77.10", "192.168.77.1", "192.168.77.0/24", "192.168.77.1", "5 GHz", 36, "Wi-Fi 5", "Good", "Wi-Fi"),
            listOf("localIp", "gatewayIp", "subnetCidr", "dnsServers", "band", "channel", "wifiStandard", "signalQuality", "connectionMode").map { m[it] },
        )
    }

    @Test
    fun publicInfoComesFromTheServiceThenFromTheCacheWithIpOnlyFallback() {
        val first = map("getPublicNetworkInfo")
        assertEquals(listOf(true, "127.0.0.1", "Lab ISP", "AS64501", "Phone Town"), listOf("success", "publicIp", "isp", "asn", "city").map { first[it] })
        val lookups = geo.lookups.get()
        assertEquals(first, map("getPublicNetworkInfo"))
        assertEquals(lookups, geo.lookups.get())
        geo.put("127.0.0.1", "Elsewhere", "Labland", "LL", "Other ISP", 64502)
        assertEquals("Other ISP", map("getPublicNetworkInfo", "forceRefresh", true)["isp"])

        val unknown = GeoServer()
        NetworkDiagnosticsEngine.geoLookupUrl = unknown.baseUrl()
        NetworkDiagnosticsEngine.ipEchoUrls = unknown.echoUrls()
        val fallback = map("getPublicNetworkInfo", "overWifi", true)
        assertEquals(listOf(true, "127.0.0.1", ""), listOf("success", "publicIp", "isp").map { fallback[it] })
        assertEquals("127.0.0.1", ui.call("probePublicIpOnly").value)
        unknown.close()
    }

    @Test
    fun trafficRatesRiseAfterATransfer() {
        assertEquals(0L, map("getPhoneTrafficStats")["rxBps"])
        URL(geo.baseUrl() + "/203.0.113.9").readBytes()
        Thread.sleep(450)
        val after = map("getPhoneTrafficStats")
        assertTrue(after["rxBps"] as Long > 0L)
        assertTrue(after["sessionRxBytes"] as Long > 0L)
    }

    @Test
    fun neighboursComeStrongestFirstWithTheConnectedOneMarked() {
        @Suppress("UNCHECKED_CAST")
        val aps = ui.call("getNeighborAps").value as List<Map<String, Any?>>
        assertEquals(listOf(-58, -71, -80), aps.map { it["rssi_dbm"] })
        assertEquals(listOf(true, false, false), aps.map { it["is_self"] })
        assertEquals(listOf("5 GHz", 36, 5210, 80), listOf("band", "channel", "center_freq_mhz", "width_mhz").map { aps[0][it] })
    }
}
