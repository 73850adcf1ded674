/*
 * Checks two edges of MainActivity's channel: a launch intent for an incoming support session, and
 * calls the engine cannot serve.
 */
package com.belmebex.app

import com.belmebex.app.lab.DartUi
import com.belmebex.app.lab.LabDevice
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun setUp() {
        LabDevice.install(RuntimeEnvironment.getApplication())
    }

    @Test
    fun anIncomingSupportIntentWithdrawsTheAlertAndReachesTheUi() {
        val app = RuntimeEnvironment.getApplication()
        // The alert for session S-9 is posted first, so the test can see the launch withdraw it.
        SupportWaitService.showIncomingAlert(app, "S-9", "Lab ISP", "", 30)
        val launched = DartUi(
            Intent(app, MainActivity::class.java)
                .putExtra(SupportWaitService.EXTRA_INCOMING_ACTION, "decline")
                .putExtra(SupportWaitService.EXTRA_INCOMING_SESSION_ID, "S-9"),
        )
        // Launching with the decline action for the same session removes the incoming
        // notification.
        assertNull(launched.notification(SupportWaitService.NOTIF_INCOMING_ID))
        val call = launched.callsFromApp.single()
        // The intent reaches the UI as exactly one onIncomingSupport call carrying the action and
        // the sessionId.
        assertEquals("onIncomingSupport" to mapOf("action" to "decline", "sessionId" to "S-9"), call.method to call.arguments)
    }

    @Test
    fun unknownMethodIsNotImplementedAndEmptyHostGetsTheEnginesError() {
        val ui = DartUi()
        // A method the channel does not know is answered as not implemented.
        assertTrue(ui.call("noSuchMethod").notImplemented)
        // An empty host does not fail the call itself. Instead, the engine's error arrives as the
        // first streamed event.
        ui.call("startPing", "host", "")
        assertTrue(ui.waitFor({ ui.events.isNotEmpty() }, 5_000))
        assertEquals("Invalid hostname or IP address.", ui.events[0]["message"])
        assertEquals("error", ui.events[0]["type"])
    }
}
