package com.tallevel.grdroid.customwebview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

/**
 * A web page inside the app. Extras: web_url, web_title (without one the bar shows the page's
 * title), web_toolbar (false hides the bar), web_libre (whether the content is free) and, for
 * experience modules, expContentId and expOpenByDef. Back goes back in the page's history first.
 */
class WebviewActivity : AppCompatActivity() {
    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        val titulo = intent.getStringExtra(EXTRA_TITLE)
        if (!intent.getBooleanExtra(EXTRA_TOOLBAR, true)) supportActionBar?.hide()
        title = titulo ?: ""
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, pageTitle: String?) {
                if (titulo.isNullOrEmpty()) title = pageTitle
            }
        }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
        if (savedInstanceState == null) intent.getStringExtra(EXTRA_URL)?.let { webView.loadUrl(it) }
        else webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    companion object {
        const val EXTRA_URL = "web_url"
        const val EXTRA_TITLE = "web_title"
        const val EXTRA_LIBRE = "web_libre"
        const val EXTRA_TOOLBAR = "web_toolbar"

        private fun intent(ctx: Context, url: String, libre: Boolean): Intent =
            Intent(ctx, WebviewActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_LIBRE, libre)
                .apply { if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }

        fun openWeb(url: String, ctx: Context, titulo: String?, libre: Boolean) {
            ctx.startActivity(intent(ctx, url, libre).putExtra(EXTRA_TITLE, titulo))
        }

        /** Without a title: the bar shows the page's own title, or is hidden when mostrarBarra is false. */
        fun openWeb(url: String, ctx: Context, mostrarBarra: Boolean, libre: Boolean) {
            ctx.startActivity(intent(ctx, url, libre).putExtra(EXTRA_TOOLBAR, mostrarBarra))
        }

        fun openExpModuleWeb(url: String, act: Activity, titulo: String?, expContentId: String?, expOpenByDef: Boolean) {
            act.startActivity(
                intent(act, url, true).putExtra(EXTRA_TITLE, titulo)
                    .putExtra("expContentId", expContentId).putExtra("expOpenByDef", expOpenByDef)
            )
        }

        /** Opens url in a browser tab (Custom Tabs) outside the app's screens. */
        fun launchUrl(ctx: Context, url: String) {
            CustomTabsIntent.Builder().build().launchUrl(ctx, Uri.parse(url))
        }
    }
}
