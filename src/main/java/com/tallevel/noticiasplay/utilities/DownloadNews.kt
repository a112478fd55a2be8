/*
 * Refreshes stored news sections in the background: on an IO coroutine it checks connectivity, the
 * Wi-Fi-only setting and a refresh interval, then downloads three category feeds and flattens them
 * into one section list. Categories and sections are saved, and then articles are fetched for each
 * section whose checksum or stored article count shows it is out of date. The stop flag, set from
 * stopExecution, ends the per-section loop between sections. The running flag and the optional
 * callback tell callers when a run has ended, and the context is cleared once the run finishes.
 */
package com.tallevel.noticiasplay.utilities

import android.content.Context
import com.tallevel.grdroid.ads.AdConfig

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.Stopable
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.parser.CategoriaSeccionParser
import com.tallevel.noticiasplay.workers.DownloadNewsWorker

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Download news
 */
class DownloadNews(private var context: Context?) : Stopable {
    /**
     * Set only by stopExecution and read before each section in downloadSections; this class never
     * resets it, so once set, every later section loop on this instance exits at once.
     */
    private var stop = false
    /**
     * True from the start of the coroutine body until after the finally block, so callers can poll
     * it to see whether a run is in progress.
     */
    var running = false

    fun interface DownloadNewsListener {
        fun onDownloadNewsFinish()
    }

    /**
     * Returns at once; the work runs on Dispatchers.IO, and runnable is invoked on that background
     * thread after every run, including runs that skipped the download or were interrupted.
     */
    fun start(runnable: Runnable?) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                running = true

                val dataManager = Utils.getDataManager(context)
                val isConected = Connectivity.isOnline(context!!)
                val isConnectedMobile = Connectivity.isConnectedMobile(context!!)
                var isNetworkBlocked = false

                // Being on mobile data while the update mode is "Solo Wi-Fi" blocks the download
                // even when the device is online.
                if (isConnectedMobile && "Solo Wi-Fi" == Prefs.getSettingUpdateMode(context)) {
                    isNetworkBlocked = true
                }
                // All three gates must pass: the refresh interval has elapsed, the device is
                // online, and the network is not blocked.
                if (shouldDownload(dataManager) && isConected && !isNetworkBlocked) {
                    val seccionList = java.util.ArrayList<Seccion>()
                    var feedUrl = dataManager.getConfig(Config.URL_SECCIONES_TR)
                    val categoriasSeccionList = java.util.ArrayList<CategoriaSeccion>()
                    // The category parser is given type 1 and fills categoriasSeccionList
                    // synchronously before the loop below reads it.
                    Net.downloadSyncJSON(
                        feedUrl,
                        null,
                        CategoriaSeccionParser(
                            categoriasSeccionList,
                            1
                        )
                    )
                    // For this first feed only the nested sections are collected; the categories
                    // themselves never become sections.
                    for (cs in categoriasSeccionList) {
                        if (!Utilities.isNullorEmptyList(cs.lstSecciones)) {
                            seccionList.addAll(cs.lstSecciones!!)
                        }
                    }

                    feedUrl = dataManager.getConfig(Config.URL_SECCIONES_VIDEO)
                    val videoCategoriasList = java.util.ArrayList<CategoriaSeccion>()
                    Net.downloadSyncJSON(
                        feedUrl, null,
                        CategoriaSeccionParser(
                            videoCategoriasList,
                            2
                        )
                    )
                    // A video category that has its own feed becomes a Seccion with the same id
                    // and name. It is added before its nested sections, so a parent always
                    // precedes its children in seccionList.
                    for (cs in videoCategoriasList) {
                        if (!Utilities.isNullorEmpty(cs.feedUrl)) {
                            val elem = Seccion()
                            elem.id = cs.id
                            elem.nombre = cs.nombre
                            elem.setFeedUrl(cs.feedUrl)
                            elem.setTipoPortada(cs.tipoPortada)
                            seccionList.add(elem)
                        }
                        if (!Utilities.isNullorEmptyList(cs.lstSecciones)) {
                            seccionList.addAll(cs.lstSecciones!!)
                        }
                    }

                    // The third feed uses type 4 and the same flattening as the video feed.
                    feedUrl = dataManager.getConfig(Config.URL_SECCIONES_PARA_TI)
                    val paraTiCategoriasList = java.util.ArrayList<CategoriaSeccion>()
                    Net.downloadSyncJSON(
                        feedUrl, null,
                        CategoriaSeccionParser(
                            paraTiCategoriasList,
                            4
                        )
                    )
                    for (cs in paraTiCategoriasList) {
                        if (!Utilities.isNullorEmpty(cs.feedUrl)) {
                            val elem = Seccion()
                            elem.id = cs.id
                            elem.nombre = cs.nombre
                            elem.setFeedUrl(cs.feedUrl)
                            elem.setTipoPortada(cs.tipoPortada)
                            seccionList.add(elem)
                        }
                        if (!Utilities.isNullorEmptyList(cs.lstSecciones)) {
                            seccionList.addAll(cs.lstSecciones!!)
                        }

                    }

                    // Categories are combined in a fixed order: text, then video, then the third
                    // feed, and saved as one list.
                    val catSecList = java.util.ArrayList<CategoriaSeccion>()
                    if (!Utils.isNullorEmptyList(categoriasSeccionList)) {
                        catSecList.addAll(categoriasSeccionList)
                    }
                    if (!Utils.isNullorEmptyList(videoCategoriasList)) {
                        catSecList.addAll(videoCategoriasList)
                    }
                    if (!Utils.isNullorEmptyList(paraTiCategoriasList)) {
                        catSecList.addAll(paraTiCategoriasList)
                    }

                    // The checksum map is read before the categories and sections are saved. This
                    // order affects which checksums downloadSections compares.
                    val checkSumMap = dataManager.checksumSecciones
                    dataManager.saveCategoriasSeccion(catSecList)
                    dataManager.saveSecciones(seccionList)
                    downloadSections(
                        context!!,
                        dataManager,
                        seccionList,
                        checkSumMap
                    )
                    // Reached only when every step above finished without an exception, so an
                    // interrupted run sends no completion broadcast.
                    notifyDownloadComplete()
                }
            } catch (e: InterruptedException) {
                Log.w(TAG, "IE downloading sections ${e.message}")
            } finally {
                // Clears the context once the run ends. The broadcast in notifyDownloadComplete must
                // come before this, because notifyDownloadComplete returns without broadcasting
                // when context is null.
                context = null
            }
            running = false
            runnable?.run()
        }

    }

    /**
     * Sends the completion broadcast through DownloadNewsWorker; it returns silently if the
     * context has already been cleared.
     */
    private fun notifyDownloadComplete() {
        val appContext = context ?: return
        DownloadNewsWorker.broadcast(appContext)
    }

    /**
     * Download all section articles
     */
    @Throws(InterruptedException::class)
    private suspend fun downloadSections(context: Context, dbm: DataBaseManager?, list: List<Seccion>, checkSumMap: HashMap<Int?, String?>) {
        var i = 0

        // The stop flag is checked before each section, so a stop request lets the current feed
        // download finish. The 500 ms delay also runs before the first section, so n sections take
        // at least n × 0.5 s.
        while (i < list.size && !this.stop) {
            delay(SLEEP_TIME.toLong())
            val seccion = list[i]
            // A section id missing from the map yields null, the comparison below then fails, and
            // the section is downloaded.
            val serverCheckSum = checkSumMap[seccion.id]
            val locaCheckSum = seccion.checkSum
            // A section is skipped only if its local checksum is non-empty, matches the server
            // checksum ignoring case, and it already has stored articles. For example, "ab12" vs
            // "AB12" with 5 articles is skipped, but the same checksums with 0 articles trigger a
            // download.
            if (!Utilities.isNullorEmpty(locaCheckSum) && locaCheckSum.equals(serverCheckSum, ignoreCase = true) && (dbm == null || dbm.getArticleCount(seccion.id) != 0)) {
                Log.d(TAG, "downloadSections() section: ${seccion.id}|${seccion.nombre} currently updated.")
            } else {
                Log.d(TAG, "downloadSections() updating section: ${seccion.id}|${seccion.nombre}|${seccion.feedUrl} ... ")
                val infostats = Infostats3()
                val header = Header()
                val articulos = java.util.ArrayList<Any?>()

                // Only feeds starting with "http" are fetched, which also admits "https"; any
                // other feed URL leaves the section untouched.
                if (!Utilities.isNullorEmpty(seccion.feedUrl) && seccion.feedUrl!!.startsWith(TAG_HTTP)) {
                    val adlst = java.util.ArrayList<Any?>()
                    // The parser fills infostats, header, articulos and adlst in place while the
                    // download runs synchronously.
                    JsonDownloader().parser(ArticuloParser(context, infostats, articulos, header, adlst, seccion.id)).sync(seccion.feedUrl)
                    // An empty result saves nothing, so the section keeps its previous articles,
                    // metadata and timestamp.
                    if (articulos.isNotEmpty()) {
                        seccion.timestamp = System.currentTimeMillis()
                        // Only ArticuloBase elements are stored; ad entries go separately to
                        // saveAdConfig, keyed by the section id as a string.
                        dbm!!.saveArticles(articulos.filterIsInstance<ArticuloBase>(), seccion.id)
                        seccion.iS3IdMod = infostats.idMod
                        seccion.infostatsIdfp = infostats.idFp
                        seccion.infostatsFechapub = infostats.fechaPub
                        seccion.urlCanonica = header.urlCanonica
                        seccion.headerUrl = header.bkgUrl
                        seccion.logoUrl = header.logoUrl
                        seccion.description = header.description
                        dbm.saveSeccion(seccion)
                        dbm.saveAdConfig(adlst.filterIsInstance<AdConfig>(), seccion.id.toString())
                    }
                }
            }
            ++i
        }
    }

    /**
     * Use if the list should be downloaded.
     */
    private fun shouldDownload(dbm: DataBaseManager?): Boolean {
        // A missing or non-numeric last-download timestamp becomes 0, so the elapsed time is huge
        // and the interval check passes.
        val fdt = dbm!!.getConfig(Config.VAL_FULLDWNLD_TIMESTAMP)
        val lastDownDate = if (Utilities.isNumeric(fdt)) fdt.toLong() else 0L
        val refreshTimeStr = dbm.getConfig(Config.VAL_REFRESH_TIME)
        // The interval is in minutes, defaulting to 10, and is converted to milliseconds. For
        // example, 10 minutes gives 600000 ms, and a last download 5 minutes ago (300000 ms)
        // returns false.
        var refreshTime = if (Utilities.isNumeric(refreshTimeStr)) refreshTimeStr.toInt() else 10
        refreshTime *= 60000
        // Even when the interval has elapsed, MainActivity.shouldUpdateData must also approve the
        // update.
        return System.currentTimeMillis() - lastDownDate > refreshTime && MainActivity.shouldUpdateData(context)
    }

    /**
     * Takes effect at the next loop check in downloadSections; it does not stop the category
     * downloads in start or a feed already being fetched.
     */
    override fun stopExecution() {
        this.stop = true
    }

    companion object {
        /** "http" */
        private const val TAG_HTTP = "http"
        /** Time to sleep between downloads. */
        private const val SLEEP_TIME = 500
        /** "DownloadNews" */
        private const val TAG = "DownloadNews"
    }
}
