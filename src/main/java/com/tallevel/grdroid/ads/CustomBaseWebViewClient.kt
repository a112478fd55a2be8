package com.tallevel.grdroid.ads

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tallevel.grdroid.utilerias.Utilities
import java.util.Locale

/**
 * WebViewClient de los anuncios web. click marca un toque del usuario en el anuncio y
 * disableClick un enlace ya atendido; las subclases deciden a donde va cada url
 * (shouldOverrideUrl, shouldIntercept). La pagina pide otro tamano navegando a
 * resize.htm?width=&height= (dp).
 */
open class CustomBaseWebViewClient() : WebViewClient() {
    var advertisement: Advertisement? = null
    var isInternal = false
    var addData = false
    var click = false
    var disableClick = false
    var selfNavigation = false
    var isInteractive = false
    var ignoreDomains: List<String> = emptyList()

    constructor(advertisement: Advertisement, isInternal: Boolean, addData: Boolean) : this() {
        this.advertisement = advertisement
        this.isInternal = isInternal
        this.addData = addData
    }

    /** El nombre de la app de un enlace grapp:// (applink), en minusculas y sin otros signos. */
    open fun getAppName(url: String): String =
        url.trim().lowercase(Locale.ROOT).filter { it.isLetterOrDigit() || it == '.' || it == '_' }

    open fun shouldOverrideUrl(web: WebView, url: String?): Boolean = false

    open fun shouldIntercept(view: WebView, url: String?): WebResourceResponse? = null

    /** Las urls de los dominios ignorados (o sus subdominios) se cargan dentro del anuncio. */
    fun shouldIgnoreUrl(url: String): Boolean {
        val host = Uri.parse(url).host ?: return false
        return ignoreDomains.any { host == it || host.endsWith(".$it") }
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        if (url.contains("resize.htm"))
            advertisement?.resize(Utilities.coarseInt(Utilities.getQueryString(url, "width"), 0),
                Utilities.coarseInt(Utilities.getQueryString(url, "height"), 0))
        return shouldOverrideUrl(view, url)
    }

    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? =
        shouldIntercept(view, request.url.toString())
}
