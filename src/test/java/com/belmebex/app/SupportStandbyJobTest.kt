/*
 * Runs support standby through ui.call against a local SupportServer that knows one device id and
 * secret. A request put on the server must alert once per session, go away when withdrawn, and
 * reach the app as onIncomingSupport when accepted, while Stop ends the service and its
 * notification. A wrong secret must never alert, and a blank id must start nothing.
 */
package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.LabDevice
import com.belmebex.app.lab.SupportServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** J12 through MainActivity's channel against the stand-in support server. */
@RunWith(RobolectricTestRunner::class)
class SupportStandbyJobTest {
    private lateinit var ui: DartUi
    private lateinit var server: SupportServer

    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
        server = SupportServer("lab-device", "lab-secret")
        ui = DartUi()
    }

    @After
    fun tearDown() = server.close()

    /**
     * The base URL gets "//" appended so that the trailing-slash trimming is exercised. The window
     * is one minute.
     */
    private fun start(id: String, secret: String) =
        ui.call("startSupportStandby", "baseUrl", server.baseUrl() + "//", "fixedId", id, "deviceSecret", secret, "minutes", 1)

    private fun describe(id: Int) = ui.notification(id)?.let { DartUi.describe(it) }

    @Test
    fun standbyAlertsOncePerSessionWithdrawsHandsAcceptToTheUiAndStops() {
        server.putRequest("S-1", "Lab ISP", "Rahim", 90)
        start("lab-device", "lab-secret")
        // 7005 carries the standby notification and 7004 the incoming-request alert.
        assertEquals("\"WiFi Care · Ready for Support\" — \"Waiting for your ISP connect request\" [Stop]", describe(7005))
        assertTrue(ui.waitFor({ ui.notification(7004) != null }, 5_000))
        // When the technician name differs from the ISP name, it opens the detail line.
        assertEquals("\"Support Request · Lab ISP\" — \"Rahim · Tap to Accept or Decline (90s)\" [Decline] [Accept]", describe(7004))
        val alert = ui.notification(7004)
        val polls = server.polls.get()
        assertTrue(ui.waitFor({ server.polls.get() >= polls + 2 }, 8_000))
        // After at least two more polls the same notification object is still posted, so the
        // unchanged session did not alert again.
        assertSame(alert, ui.notification(7004))

        server.withdraw()
        // Withdrawing clears the alert, and a new session id alerts anew.
        assertTrue(ui.waitFor({ ui.notification(7004) == null }, 5_000))
        server.putRequest("S-2", "Lab ISP", "Rahim", 90)
        assertTrue(ui.waitFor({ ui.notification(7004) != null }, 5_000))
        ui.tap(7004, "Accept")
        val call = ui.callsFromApp.single()
        // Accept makes exactly one call to the app side, carrying the action and the session id,
        // and removes the alert.
        assertEquals("onIncomingSupport" to mapOf("action" to "accept", "sessionId" to "S-2"), call.method to call.arguments)
        assertNull(ui.notification(7004))

        ui.tap(7005, "Stop")
        assertNull(ui.supportService)
        // Stop ends the service and removes the standby notification.
        assertNull(ui.notification(7005))
    }

    @Test
    fun aWrongSecretNeverAlertsAndBlankCredentialsStartNothing() {
        server.putRequest("S-1", "Lab ISP", "Rahim", 90)
        start("lab-device", "wrong")
        // Over six seconds no alert appears, since the server's checks fail for the wrong secret.
        assertFalse(ui.waitFor({ ui.notification(7004) != null }, 6_000))
        ui.call("stopSupportStandby")
        assertNull(ui.supportService)
        start(" ", "lab-secret")
        // An id that is blank once trimmed starts no service.
        assertNull(ui.supportService)
    }
}
