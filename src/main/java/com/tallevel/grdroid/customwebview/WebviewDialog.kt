/*
 * Shows the page at the URL that newInstance stores in the arguments under
 * WebviewActivity.EXTRA_URL, in a dialog stretched to fill the screen. onCreateView builds the
 * WebView and loads the page, and onStart sizes the window.
 */
package com.tallevel.grdroid.customwebview

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.DialogFragment

/** A web page in a dialog over the current screen. */
class WebviewDialog : DialogFragment() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            // requireArguments throws when the fragment has no arguments bundle, so build it
            // through newInstance; a null URL leaves the WebView empty.
            requireArguments().getString(WebviewActivity.EXTRA_URL)?.let { loadUrl(it) }
        }

    override fun onStart() {
        super.onStart()
        // Runs each time the dialog starts; dialog is null when the fragment is not shown as a
        // dialog, and then nothing is resized.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    companion object {
        const val TAG = "WebviewDialog"

        fun newInstance(url: String?): WebviewDialog =
            WebviewDialog().apply { arguments = Bundle().apply { putString(WebviewActivity.EXTRA_URL, url) } }
    }
}
