/*
 * The in-app browser for a router's admin page. The opening intent gives the router URL and
 * whether the UI is in Bengali. JavaScript is on, navigation stays inside the WebView, the page's
 * dialogs and load progress go through RouterWebChromeClient, and Back goes back in the page
 * history before leaving.
 */
package com.belmebex.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

class RouterWebViewActivity : Activity() {
    /** True when the UI's language is Bengali; dialog titles and the loading label follow it. */
    var isBn = false
        private set
    lateinit var progressBar: ProgressBar
        private set
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_router_web_view)
        isBn = intent.getBooleanExtra(EXTRA_IS_BN, false)
        progressBar = findViewById(R.id.router_progress)!!
        webView = findViewById(R.id.router_web_view)!!
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = RouterWebChromeClient(this)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    /** Shows in the title bar whether the page is still loading. */
    fun setLoadingState(loading: Boolean) {
        title = when {
            !loading -> webView.title?.takeIf { it.isNotBlank() } ?: webView.url.orEmpty()
            isBn -> "লোড হচ্ছে…"
            else -> "Loading…"
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    companion object {
        const val EXTRA_URL = "router_url"
        const val EXTRA_IS_BN = "is_bn"
    }
}
