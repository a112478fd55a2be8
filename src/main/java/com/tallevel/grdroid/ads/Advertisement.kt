/*
 * Builds a web ad view and loads it. getInstance wires a CustomBaseWebViewClient to the new view,
 * then load fetches the page on an IO thread and hands it to the WebView on the main thread. The
 * client sets its click flag from the touch listener and sends resize.htm requests to resize,
 * which stores the new dp size and asks the listener to refresh. setDimens sets only the WebView's
 * pixel size, while the size asked for by the page is kept through setHtmlSize.
 */
package com.tallevel.grdroid.ads

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Anuncio web: descarga la pagina de la url del anuncio y la muestra en un WebView, con un boton
 * de cerrar. El tamano en dp sale de su <meta name="ad.size" content="width=..,height=..">, o de
 * resize.htm despues; una pagina vacia o un error no muestran nada.
 */
class Advertisement private constructor(
    ctx: Context, private val listener: ADListener, client: CustomBaseWebViewClient
) : BaseAdvertisement(ctx) {

    private val web = WebView(ctx)
    private val cerrar = ImageView(ctx)

    init {
        // The container wraps its content height, so the pixel height given to the WebView through
        // setDimens sets the height of the ad.
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        web.settings.javaScriptEnabled = true
        web.webViewClient = client
        // Only the lifting of a finger (ACTION_UP) sets click; returning false lets the WebView
        // still handle the touch itself.
        web.setOnTouchListener { _, e ->
            if (e.action == MotionEvent.ACTION_UP) client.click = true
            false
        }
        addView(web, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        cerrar.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        cerrar.tag = "cerrar"
        cerrar.visibility = GONE
        addView(cerrar, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setCloseListener(listener: OnClickListener?) {
        cerrar.setOnClickListener(listener)
        // A null listener hides the button again, so the button is visible only while a click
        // listener is set.
        cerrar.visibility = if (listener == null) GONE else VISIBLE
    }

    override fun setDimens(width: Int, height: Int) {
        // Writes the pixel size into the WebView's existing layout params and assigns them back,
        // so the view lays itself out again.
        web.layoutParams = web.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    fun resize(width: Int, height: Int) {
        // coarseInt turns a missing or non-numeric query value into 0, so such a request is
        // ignored and the stored size and view stay as they were.
        if (width <= 0 || height <= 0) return
        setHtmlSize(width, height)
        listener.refreshView(this)
    }

    private fun load(url: String) {
        // The request runs on an IO thread; the WebView and listener calls below must run on Main,
        // hence the withContext switch.
        CoroutineScope(Dispatchers.IO).launch {
            val html = try {
                String(SimpleRequest.get(url, null).data, Charsets.UTF_8)
            } catch (e: Exception) {
                Log.e(TAG, "load($url) ${e.message}")
                null
            }
            withContext(Dispatchers.Main) {
                // A failed request (null) or a blank page shows nothing and calls neither listener
                // method.
                if (html.isNullOrBlank()) return@withContext
                // For content="width=320, height=50" the size becomes 320 by 50 before the
                // listener hears of it; with no meta tag it stays as it was (0 by 0 on a new
                // view).
                TAMANO.find(html)?.let { setHtmlSize(it.groupValues[1].toInt(), it.groupValues[2].toInt()) }
                // The ad url is the base URL, so relative links and resources in the page resolve
                // against it.
                web.loadDataWithBaseURL(url, html, "text/html", "UTF-8", null)
                listener.onADSuccess(this@Advertisement)
                listener.refreshView(this@Advertisement)
            }
        }
    }

    companion object {
        private const val TAG = "Advertisement"
        /**
         * Quotes may be single or double and only digits are taken; [^>]* keeps name and content
         * inside the same tag, with name first.
         */
        private val TAMANO = Regex("""name=["']ad\.size["'][^>]*content=["']width=(\d+)\s*,\s*height=(\d+)""")

        /** isInternal: los toques en el anuncio cargan dentro de el (ver CustomBaseWebViewClient). */
        @JvmStatic
        fun getInstance(ctx: Context, url: String?, adc: AdConfig, listener: ADListener, ignoreDomains: String?,
                        isInternal: Boolean, client: CustomBaseWebViewClient): Advertisement {
            Log.d(TAG, "getInstance() ${adc.posicion}: $url")
            val ad = Advertisement(ctx, listener, client)
            // The client needs the view before the page loads, so that resize requests from the
            // page reach it.
            client.advertisement = ad
            client.isInternal = isInternal
            // For "a.com, b.com" the split gives "a.com", "" and "b.com"; the blank piece is
            // dropped.
            client.ignoreDomains = ignoreDomains?.split(',', '|', ';', ' ')?.filter { it.isNotBlank() } ?: emptyList()
            // With no url the view is returned empty and the listener is never called.
            if (!url.isNullOrEmpty()) ad.load(url)
            return ad
        }
    }
}
