/*
 * Starts speed tests through ui.call and checks the events the engine sends back: a full run
 * against a local SpeedServer, a run against an address nobody answers, and a cancel during the
 * download. Each test gets a fresh lab device, server and DartUi, and tearDown closes the server.
 * Events collect in ui.events, and ui.waitFor polls a condition until it holds or the time runs
 * out.
 */
package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.LabDevice
import com.belmebex.app.lab.SpeedServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J9 through MainActivity's channel, against the stand-in speed-test server in the lab. */
@RunWith(RobolectricTestRunner::class)
class SpeedTestJobTest {
    private lateinit var ui: DartUi
    private lateinit var server: SpeedServer

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        server = SpeedServer()
        ui = DartUi()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Both URLs share one base, so the download and upload phases probe the same host.
     */
    private fun start(base: String) =
        ui.call("startSpeedTest", "downloadUrl", "$base/download", "uploadUrl", "$base/upload", "overWifi", true)

    @Test
    fun aRunReportsLatencyProgressAndSpeedsThatAgreeWithTheServer() {
        start(server.baseUrl())
        assertTrue(ui.waitFor({ ui.events.any { it["type"] == "done" } }, 30_000))
        // Each event becomes "type/phase", with probe events dropped and repeats merged in
        // first-seen order, so the list checks the phase order: latency, download progress, upload
        // progress, done.
        val steps = ui.events.map { it["type"].toString() + "/" + (it["phase"] ?: "") }
            .filter { !it.startsWith("probe/") }.distinct()
        assertEquals(listOf("latency/", "progress/download", "progress/upload", "done/"), steps)
        val done = ui.events.last()
        assertTrue(done["downloadMbps"] as Double > 0.0 && done["uploadMbps"] as Double > 0.0)
        // The server may count more: what sat in the socket buffers of the 4 paths when a phase
        // stopped (up to 32 MB received and 4 MB sent per connection on this kernel).
        val inFlight = 4 * 40_000_000L
        val down = done["downloadBytes"] as Long
        val up = done["uploadBytes"] as Long
        // The engine counts only bytes it read, so it cannot exceed the server's count, and the
        // gap must stay under 4 × 40,000,000 = 160,000,000 bytes.
        assertTrue("engine $down, server ${server.bytesSent}", down <= server.bytesSent.get() && server.bytesSent.get() - down < inFlight)
        // The server may still be reading the last upload bodies when done arrives, so its count
        // gets up to 5 s to reach the engine's.
        assertTrue(ui.waitFor({ server.bytesReceived.get() >= up }, 5_000))
        assertTrue("engine $up, server ${server.bytesReceived}", server.bytesReceived.get() - up < inFlight)
    }

    @Test
    fun aServerThatDoesNotAnswerEndsInAnError() {
        // The test expects nothing to accept a connection on port 9, so every probe fails and
        // probe() sends its error before any latency event.
        start("http://127.0.0.1:9")
        assertTrue(ui.waitFor({ ui.events.any { it["type"] == "error" } }, 10_000))
        assertTrue(ui.events.none { it["type"] == "latency" })
    }

    @Test
    fun cancelMidDownloadEndsTheRunWithoutDone() {
        start(server.baseUrl())
        assertTrue(ui.waitFor({ ui.events.any { it["type"] == "progress" } }, 10_000))
        ui.call("cancelSpeedTest")
        // A condition that never holds turns waitFor into an 8 s wait. After a cancel, runPhase
        // returns null, so neither done nor any upload event may appear.
        ui.waitFor({ false }, 8_000)
        assertTrue(ui.events.none { it["type"] == "done" || it["phase"] == "upload" })
        val sent = server.bytesSent.get()
        // If the server's byte count does not move over a further second, no download request is
        // still running after the cancel.
        ui.waitFor({ false }, 1_000)
        assertEquals(sent, server.bytesSent.get())
    }
}
