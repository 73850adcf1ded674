/*
 * Opens the router page through the UI channel, then drives the page's WebChromeClient by hand: it
 * sends progress updates and JavaScript alerts and confirms, and answers the dialogs through their
 * buttons. The page title and dialog titles follow the language flag in the opening call. Every
 * JsResult made here adds its result to outcomes when it completes, and cancellation is checked
 * through the shadow instead.
 */
package com.belmebex.app

import android.content.DialogInterface
import android.view.View
import android.webkit.JsResult
import android.webkit.WebView
import com.belmebex.app.lab.DartUi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** J10: the UI's call opens the router page; its client drives the dialogs and the progress bar. */
@RunWith(RobolectricTestRunner::class)
class RouterPageJobTest {
    private val outcomes = mutableListOf<Boolean>()
    /**
     * Each JsResult adds its result to outcomes when it completes.
     */
    private fun jsResult() = JsResult { outcomes += it.result }

    private fun open(isBn: Boolean): Pair<RouterWebViewActivity, WebView> {
        val ui = DartUi()
        ui.call("openRouterPage", "url", "http://192.168.77.1/", "isBn", isBn)
        // routerPage holds the RouterWebViewActivity that the channel call opened.
        val page = ui.routerPage.get()
        return page to page.findViewById<WebView>(R.id.router_web_view)!!
    }

    private fun press(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun thePageLoadsShowsProgressAndAnswersAlertsAndConfirms() {
        val (page, web) = open(isBn = false)
        assertEquals("http://192.168.77.1/", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        val client = shadowOf(web).webChromeClient!!
        client.onProgressChanged(web, 45)
        // At 45 % the bar is visible and shows 45, and the title reads "Loading…". At 100 the bar
        // is hidden and the title becomes the URL.
        assertEquals(listOf(View.VISIBLE, 45, "Loading…"), listOf(page.progressBar.visibility, page.progressBar.progress, page.title))
        client.onProgressChanged(web, 100)
        assertEquals(View.GONE, page.progressBar.visibility)
        assertEquals("http://192.168.77.1/", page.title)

        client.onJsAlert(web, null, "Saved", jsResult())
        assertEquals("Router Message", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The positive button confirms the alert's JsResult, which adds true to outcomes.
        press(DialogInterface.BUTTON_POSITIVE)
        val confirm = jsResult()
        client.onJsConfirm(web, null, "Reboot?", confirm)
        assertEquals("Confirm Router Action", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The negative button cancels the confirm, so outcomes stays at [true] and the shadow
        // records the cancellation.
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(true), outcomes)
        assertTrue(shadowOf(confirm).wasCancelled())
    }

    @Test
    fun bengaliTitlesFollowTheOpeningIntent() {
        // isBn true in the opening call switches both the dialog title and the loading title to
        // the Bengali strings.
        val (page, web) = open(isBn = true)
        shadowOf(web).webChromeClient!!.onJsAlert(web, null, "Saved", jsResult())
        assertEquals("রাউটার মেসেজ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        shadowOf(web).webChromeClient!!.onProgressChanged(web, 45)
        assertEquals("লোড হচ্ছে…", page.title)
    }
}
