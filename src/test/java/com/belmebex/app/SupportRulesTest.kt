/*
 * Tests SupportWaitService directly, without the UI channel: the incoming-request alert it builds
 * from pending JSON bodies, and the extras that start() puts in its intent. POST_NOTIFICATIONS is
 * granted before each test so that the service can post. The alert is read from the shadow
 * NotificationManager by id and turned into one string by DartUi.describe.
 */
package com.belmebex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.belmebex.app.lab.DartUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** SupportWaitService's alert text, remaining-seconds, once-per-session and start() rules. */
@RunWith(RobolectricTestRunner::class)
class SupportRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Null when nothing is posted under NOTIF_INCOMING_ID.
     */
    private fun alert() = notifications.getNotification(SupportWaitService.NOTIF_INCOMING_ID)?.let { DartUi.describe(it) }

    @Test
    fun pendingRequestsAlertOncePerSessionWithLabelAndDetailRules() {
        val service = Robolectric.buildService(SupportWaitService::class.java).create().get()
        // handlePendingBody is private, so it is called by name through invokePrivate with the raw
        // JSON body.
        fun poll(body: String) = service.invokePrivate("handlePendingBody", body)

        poll("""{"pending":{"session_id":"A","isp_name":"","technician_name":"Rahim"}}""")
        // A blank isp_name makes the technician name the title, and a missing remaining_seconds
        // shows as 90s.
        assertEquals("\"Support Request · Rahim\" — \"Tap to Accept or Decline (90s)\" [Decline] [Accept]", alert())
        val first = notifications.getNotification(SupportWaitService.NOTIF_INCOMING_ID)
        poll("""{"pending":{"session_id":" A ","isp_name":"Other"}}""")
        // The same session id with spaces around it leaves the very same notification object in
        // place, so ids are compared trimmed and one session alerts once.
        assertSame(first, notifications.getNotification(SupportWaitService.NOTIF_INCOMING_ID))

        poll("""{"pending":null}""")
        // A null pending removes the alert, and an empty session id below posts none.
        assertNull(alert())
        poll("""{"pending":{"session_id":"","isp_name":"X"}}""")
        assertNull(alert())
        poll("""{"pending":{"session_id":"A","remaining_seconds":0}}""")
        // Session A alerts again once it has been withdrawn. With no names the title is "ISP
        // Support", and remaining_seconds 0 shows as 1s.
        assertEquals("\"Support Request · ISP Support\" — \"Tap to Accept or Decline (1s)\" [Decline] [Accept]", alert())
        poll("""{"pending":{"session_id":"B","isp_name":"Lab ISP","technician_name":"lab isp","remaining_seconds":45}}""")
        // A technician name equal to isp_name when case is ignored is left out of the detail line.
        assertEquals("\"Support Request · Lab ISP\" — \"Tap to Accept or Decline (45s)\" [Decline] [Accept]", alert())
    }

    @Test
    fun startCleansAndClampsItsInputsAndIgnoresBlankOnes() {
        // Calls start() with padded inputs and returns the intent the app started next.
        fun started(minutes: Int): Intent {
            SupportWaitService.start(app, " http://support.lab// ", " id-1 ", " s3cret ", minutes)
            return shadowOf(app).nextStartedService
        }
        val intent = started(45)
        // Expected: the base URL trimmed with its trailing slashes removed, the id and secret
        // trimmed, and 45 minutes capped at 1,800,000 ms, which is 30 minutes.
        assertEquals(
            listOf("http://support.lab", "id-1", "s3cret", 1_800_000L),
            listOf(
                intent.getStringExtra(SupportWaitService.EXTRA_BASE_URL), intent.getStringExtra(SupportWaitService.EXTRA_FIXED_ID),
                intent.getStringExtra(SupportWaitService.EXTRA_DEVICE_SECRET), intent.getLongExtra(SupportWaitService.EXTRA_DURATION_MS, 0),
            ),
        )
        // Zero minutes is raised to 60,000 ms, one minute.
        assertEquals(60_000L, started(0).getLongExtra(SupportWaitService.EXTRA_DURATION_MS, 0))
        SupportWaitService.start(app, "http://support.lab", "id", " ")
        // A blank secret starts no service.
        assertNull(shadowOf(app).nextStartedService)

        val controller = Robolectric.buildService(SupportWaitService::class.java).create()
        val before = System.currentTimeMillis()
        // With no duration extra, startCommand must fall back to its default window.
        controller.withIntent(Intent(intent).apply { removeExtra(SupportWaitService.EXTRA_DURATION_MS) }).startCommand(0, 1)
        val field = SupportWaitService::class.java.getDeclaredField("expiresAtMs").apply { isAccessible = true }
        val window = field.getLong(controller.get()) - before
        // The default window is 600,000 ms, ten minutes, within one second of slack for the time
        // between before and the start.
        assertEquals(600_000.0, window.toDouble(), 1_000.0)
        SupportWaitService.stop(app)
    }
}
