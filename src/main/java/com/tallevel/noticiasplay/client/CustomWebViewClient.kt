package com.tallevel.noticiasplay.client

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.CustomBaseWebViewClient
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.FullscreenYoutubeActivity
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.activities.MediaActivity
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloVideo
import com.tallevel.noticiasplay.parser.WsNoticiasParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

import java.net.URLEncoder
import java.util.Locale

import kotlin.text.Charsets

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CustomWebViewClient : CustomBaseWebViewClient {
    /**
     * Passes the Advertisement and both flags to the base client.
     */
    constructor(advertisementIntance: Advertisement, isInternal: Boolean, addData: Boolean) : super(
        advertisementIntance,
        isInternal,
        addData
    ) {
        // Both flags are read later: addData by both url handlers to append parameters before the
        // lookup, and isInternal by shouldIntercept to drop a pending click without redirecting.
        this.isInternal = isInternal
        this.addData = addData
    }

    /**
     * With no primary constructor, this delegates implicitly to the base class's no-argument
     * constructor.
     */
    constructor()

    override fun getAppName(url: String): String {
        return super.getAppName(url)
    }

    override fun shouldOverrideUrl(web: WebView, url: String?): Boolean {
        // Shadows the parameter so the addData step below can replace the url with its
        // parameterised form.
        var url = url
        if (selfNavigation) {
            return false
        }

        // Any url containing resize.htm is stopped with no other action, and the method then
        // returns true.
        if (url != null && url.contains("resize.htm")) {
            web.stopLoading()
        } else if (url != null && url.lowercase(Locale.ROOT).startsWith("grapp://")) {
            disableClick = true
            // The package opened is "com.tallevel." followed by the result of getAppName.
            // Nothing opens when that result is empty.
            if (!Utilities.isNullorEmpty(Utilities.getQueryString(url, "applink"))) {
                val applink: String? = Utilities.getQueryString(url, "applink")
                val appName = getAppName(applink!!)
                if (!Utilities.isNullorEmpty(appName)) {
                    Utils.openApplication("com.tallevel." + appName, web.context)
                }
            }
        } else if (url != null && url.lowercase(Locale.ROOT).startsWith("gr://sondeos")) {
            // idPregunta is passed on as returned, including when the query lacks it.
            disableClick = true
            MainActivity.getInstance()
                .openSondeos(Utilities.getQueryString(url, "idPregunta"))
            web.stopLoading()
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://edimpresa")
        ) {
            disableClick = true
            MainActivity.getInstance()
                .openEdicionImpresa(true, Utilities.getQueryString(url, "seccion"))
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://navegador")
        ) {
            // Unlike most scheme branches, this one leaves disableClick unchanged.
            val source: String? = Utilities.getQueryString(url, "source")
            WebviewActivity.openWeb(
                (source)!!,
                MainActivity.getInstance(), Utilities.getQueryString(url, "titulo"), true
            )
        } else if (url != null && url.lowercase(Locale.ROOT).startsWith("gr://radio")) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.activities.RadioActivity",
                "Radio Reforma",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://buscador")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                2,
                "com.tallevel.noticiasplay.fragments.SearchFragment",
                "Búsquedas",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://alertas")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.activities.PushActivity",
                "Alertas",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://escuchar")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.playlists.PlaylistActivity",
                "Escuchar Notas",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://fototienda")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.activities.FototiendaActivity",
                "Fototienda",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://configurar")
        ) {
            disableClick = true
            val id: String? = Utilities.getQueryString(url, "id")
            if (id != "" && id == "publicidad") {
                MainActivity.getInstance().openContent(
                    1,
                    "com.tallevel.noticiasplay.activities.PublicidadActivity",
                    "Configuración Publicidad",
                    null
                )
            } else {
                MainActivity.getInstance().openContent(
                    1,
                    "com.tallevel.noticiasplay.activities.SettingsActivity",
                    "Configuración",
                    null
                )
            }
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://micarpeta")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.activities.MiCarpetaActivity",
                "Favoritos",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT).startsWith("gr://ayuda")) {
            // Opens the same settings class as the configurar default, with a different first
            // argument and the Ayuda title.
            disableClick = true
            MainActivity.getInstance().openContent(
                8,
                "com.tallevel.noticiasplay.activities.SettingsActivity",
                "Ayuda",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://playlist")
        ) {
            disableClick = true
            MainActivity.getInstance().openContent(
                1,
                "com.tallevel.noticiasplay.playlists.PlaylistActivity",
                "Playlist",
                null
            )
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://portada")
        ) {
            disableClick = true
            // The whole url, query included, is handed over to be parsed by the main activity.
            MainActivity.getInstance().loadPortadaWithScheme(url)
        } else if (url != null && (
                    url.lowercase(Locale.ROOT)
                        .endsWith(".pdf") ||
                            url.lowercase(Locale.ROOT)
                                .endsWith(".mp3") || url.lowercase(Locale.ROOT)
                        .endsWith(".mp4")
                    )
        ) {
            disableClick = true
            val uri = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // Starting an intent that no app can handle would throw, so the chooser is shown only
            // when a handler resolves; otherwise the failure is only logged.
            if (intent.resolveActivity(web.context.packageManager) != null) {
                web.context.startActivity(Intent.createChooser(intent, "Abrir con:"))
            } else {
                Log.e(TAG, "No se pudo encontrar aplicación para abrir: $url")
            }
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("mailto:")
        ) {
            disableClick = true
            // When no mail app resolves, nothing happens and nothing is logged.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.setData(Uri.parse(url))
            if (intent.resolveActivity(web.context.packageManager) != null) {
                web.context.startActivity(intent)
            }
        } else if (url != null && url.lowercase(Locale.ROOT)
                .startsWith("gr://fullscreen")
        ) {
            // Uses Uri.getQueryParameter here, which returns decoded values, rather than
            // Utilities.getQueryString.
            val uri: Uri = Uri.parse(url)
            val youtubeId = uri.getQueryParameter("youtubeId")
            val videoUrl = uri.getQueryParameter("url")
            val idm = uri.getQueryParameter("idm")
            // Without idm, the YouTube id and video url are passed straight through, and either
            // may be null.
            if (idm == null) {
                FullscreenYoutubeActivity.startActivity(MainActivity.getInstance(), youtubeId, videoUrl)
            } else {
                // For idm 123 the request goes to the configured articles base followed by
                // videolocal/123/ and the group id.
                val videoWsUrl = Utils.getDataManager(MainActivity.getInstance()).getConfig(
                    Config.URL_WS_ARTICULOS
                ) + "videolocal/" + idm + "/" + MainActivity.getInstance()
                    .getString(R.string.idgrupo)
                val downloader = JsonDownloader()
                downloader.parser(WsNoticiasParser(MainActivity.getInstance())).async(
                    videoWsUrl,
                    { success, downloadData ->
                        val articuloVideo = downloadData?.get("article") as? ArticuloVideo
                        val video = articuloVideo?.video
                        if (video != null) {
                            MediaActivity.openVideo(
                                MainActivity.getInstance(),
                                video
                            )
                        }
                    }
                )
            }
        } else if (url != null) {
            // A lookup starts only for a pending tap that no scheme branch claimed and that the
            // base class does not ignore.
            if (click && !disableClick && !shouldIgnoreUrl(url)) {
                // Cleared first so later navigations from the same tap do not start a second
                // lookup.
                click = false
                web.stopLoading()
                // Returns the WebView to the page that was showing, since the target is opened
                // elsewhere.
                web.goBack()
                val context = web.context
                if (addData) {
                    url = Utilities.addUrlParams(web.context, url)
                }
                val address = url
                // The configured service address wins; the string resource is used only when the
                // config value is null or empty.
                var ligaUniversal: String? = Utils.getDataManager(context).getConfig(Config.URL_WS_LIGA_UNIVERSAL)
                if (Utilities.isNullorEmpty(ligaUniversal)) {
                    ligaUniversal = context.getString(R.string.ligaUniversal)
                }
                Log.d(TAG, "shouldOverrideUrl() url: $address")
                if (address.contains("#browseoutapp")) {
                    val source =
                        address.replace("#browseoutapp", "")
                    Log.d(TAG, "shouldOverrideUrl() openExternal url: $source")
                    openExternal(context, source)
                    return false
                }
                // Ask the universal-link service whether the url is an article; otherwise open it in the in-app browser
                val urlWithParams = ligaUniversal + context.getString(R.string.idgrupo) +
                        "?url=" + URLEncoder.encode(address, Charsets.UTF_8.name())
                val downloader = JsonDownloader()
                downloader.parser(WsNoticiasParser(context)).async(
                    urlWithParams,
                    { success, downloadData ->
                        if (downloadData == null || downloadData.isEmpty() || !downloadData.containsKey("article")) {
                            // A null or empty result, or one without an article key, opens the
                            // address in the in-app browser.
                            WebviewActivity.openWeb(
                                address,
                                web.context, false, true
                            )
                        } else {
                            // This is a plain cast, so a value of another type under the article
                            // key throws instead of reaching the null branch.
                            val article = downloadData["article"] as ArticuloBase?
                            if (article != null) {
                                DetailActivity.open(article, 0, context)
                            } else {
                                Log.e(TAG, "ArticuloBase is null")
                            }
                        }
                    }
                )
            }
            // Returned for every non-null ordinary url, whether or not a lookup was started.
            return false
        }

        return true
    }

    /**
     * Returns null to let the request load normally. It returns an empty response only when it
     * takes over a pending click: a non-internal url that is neither disabled nor ignored, or a
     * null url while disableClick is set.
     */
    override fun shouldIntercept(view: WebView, url: String?): WebResourceResponse? {
        if (isInteractive) {
            return null
        }

        if (click) {
            if (url != null) {
                // Internal clients consume the tap here and let the request continue.
                if (isInternal) {
                    click = false
                } else if (!disableClick && !shouldIgnoreUrl(url)) {
                    click = false
                    val context = view.context
                    // WebView methods must be called on the UI thread, so stopping, going back and
                    // starting the lookup are posted to the main dispatcher; the method returns
                    // before they run.
                    CoroutineScope(Dispatchers.Main).launch {
                        view.stopLoading()
                        view.goBack()
                        var address = url
                        if (addData) {
                            // url was checked non-null above, and the local copy keeps that value.
                            address = Utilities.addUrlParams(view.context, address!!)
                        }
                        var ligaUniversal: String? =
                            Utils.getDataManager(context).getConfig(Config.URL_WS_LIGA_UNIVERSAL)
                        if (Utilities.isNullorEmpty(ligaUniversal)) {
                            ligaUniversal = context.getString(R.string.ligaUniversal)
                        }
                        val downloader = JsonDownloader()
                        downloader.parser(WsNoticiasParser(context)).async(
                            ligaUniversal + context.getString(R.string.idgrupo) +
                                    "?url=" + URLEncoder.encode(address, Charsets.UTF_8.name()),
                            { success, downloadData ->
                                if (downloadData == null || downloadData.isEmpty() || !downloadData.containsKey("article")) {
                                    // Same fallback rule as in shouldOverrideUrl: no article in
                                    // the result means the in-app browser.
                                    WebviewActivity.openWeb(
                                        address!!,
                                        view.context, false, true
                                    )
                                } else {
                                    val article = downloadData?.get("article") as ArticuloBase?
                                    if (article != null) {
                                        DetailActivity.open(article, 0, context)
                                    } else {
                                        Log.e(TAG, "ArticuloBase is null")
                                    }
                                }
                            }
                        )
                    }
                    // An empty response with no MIME type, encoding or data replaces the requested
                    // resource.
                    return WebResourceResponse(null, null, null)
                }
            } else {
                // With no url, a disabled tap is still consumed: click is reset and the WebView
                // goes back.
                if (disableClick) {
                    click = false
                    CoroutineScope(Dispatchers.Main).launch {
                        view.stopLoading()
                        view.goBack()
                    }
                    return WebResourceResponse(null, null, null)
                }
            }
        }
        return null
    }

    /**
     * No handler check is made here, so startActivity throws ActivityNotFoundException when no app
     * can view the url.
     */
    private fun openExternal(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    companion object {
        private const val TAG = "CustomWebViewClient"
    }
}
