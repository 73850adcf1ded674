/*
 * Connects a router web page's JavaScript dialogs and load progress to the hosting
 * RouterWebViewActivity. Alerts and confirms appear as native dialogs whose titles follow
 * activity.isBn, and every button path settles the JsResult. Progress updates drive the activity's
 * progress bar and loading state.
 */
package com.belmebex.app

import android.app.AlertDialog
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebView

/** Shows the router page's JavaScript alert/confirm dialogs and page load progress. */
class RouterWebChromeClient(
    private val activity: RouterWebViewActivity
) : WebChromeClient() {

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(activity)
            .setTitle(if (activity.isBn) "রাউটার মেসেজ" else "Router Message")
            .setMessage(message ?: "")
            .setPositiveButton("OK") { _, _ -> result?.confirm() }
            .setOnCancelListener { result?.cancel() }
            .show()
        // Returning true tells the WebView this client shows the dialog, and the page's script
        // waits until confirm or cancel is called on result.
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        AlertDialog.Builder(activity)
            .setTitle(if (activity.isBn) "কনফার্ম করুন" else "Confirm Router Action")
            .setMessage(message ?: "")
            .setPositiveButton("OK") { _, _ -> result?.confirm() }
            .setNegativeButton("Cancel") { _, _ -> result?.cancel() }
            .setOnCancelListener { result?.cancel() }
            .show()
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // 0, 100 and any value outside 1..99 mean not loading and hide the bar. A value such as 45
        // shows the bar at 45 and marks the activity as loading.
        if (newProgress !in 1..99) {
            activity.progressBar.visibility = View.GONE
            activity.setLoadingState(false)
            return
        }

        activity.progressBar.apply {
            visibility = View.VISIBLE
            progress = newProgress
        }
        activity.setLoadingState(true)
    }
}
