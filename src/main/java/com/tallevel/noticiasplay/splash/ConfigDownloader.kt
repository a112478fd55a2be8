/*
 * Fetches the remote configuration and the downloads that depend on it, saving the results through
 * DataBaseManager. The constructor picks the debug or normal config URL from the stored debug
 * flag. getConfig runs preDownload on the calling thread and the rest on an IO coroutine. There,
 * download parses and saves the configs and styles; only if it succeeds do postDownload (ad
 * catalog, ad configs, GRID), onConfigsLoaded and extraDownloads run, in that order. The configs
 * list is filled by download and read again by postDownload. silentMode suppresses the debug toast
 * and startup ad loading.
 */
package com.tallevel.noticiasplay.splash

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.util.Xml
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.ads.AdConfigParser
import com.tallevel.grdroid.ads.AdUtils
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.NexusCatalogParser
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import com.tallevel.noticiasplay.objects.Style
import com.tallevel.noticiasplay.parser.ConfigParser
import com.tallevel.noticiasplay.parser.GruposImpresaHandler
import com.tallevel.noticiasplay.parser.StyleContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.GI
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.workers.DownloadNewsWorker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Clase que ejecuta las operaciones necesarias de descarga de configuraciones generales y secciones adicionales de la aplicación.
 * Realiza la descarga de datos configuracion, styles, ediciones impresa, anuncios, etc...
 *
 * @param silentMode Opción para ejecutar solamente la actualización de configs que afectan otras descargas/propiedades de la aplicación.
 *
 */
class ConfigDownloader(
    context: Activity,
    val dbm: DataBaseManager,
    val startupAds: StartupAds,
    val silentMode: Boolean = false) {

    /**
     * Set once in init: the debug URL when the stored debug flag is on, otherwise the normal one.
     */
    var urlConfig : String = ""

    var debugMode : Boolean = false

    /**
     * Start time of the latest download; it is written in download and only logged.
     */
    private var init : Long = 0

    /**
     * Filled by ConfigParser during download and read again in postDownload to build the GRDroid
     * parameters. No code here clears it between calls.
     */
    val configs : MutableList<ContentValues> = ArrayList()

    /**
     * Both callbacks are invoked from the IO coroutine started in getConfig, not from the calling
     * thread.
     */
    var onConfigsLoaded : OnConfigsLoaded? = null
    var onConfigsError : OnConfigsError? = null

    /**
     * Any non-empty stored value other than "0" (case-insensitive) turns on debug mode, e.g. "1"
     * or "true". A missing or empty value selects the normal URL.
     */
    init {
        val debugModeValue = dbm.getConfig(Config.VAL_DEBUG_MODE)
        if (!Utilities.isNullorEmpty(debugModeValue) && !"0".equals(debugModeValue, ignoreCase = true)) {
            urlConfig = context.resources.getString(R.string.url_config_debug)
            if(!silentMode) {
                Utilities.showCustomToast(
                    context.resources.getString(R.string.modo_debug),
                    Toast.LENGTH_LONG,
                    Utils.TOAST_CENTER,
                    context
                )
            }
            debugMode = true
        } else {
            urlConfig = context.resources.getString(R.string.url_config)
        }
        // The flag is pushed to global state and to the ad library every time an instance is
        // built.
        GI.DEBUG_MODE_ENABLED = debugMode
        AdvertisementNexus.setDebugMode(debugMode)
    }

    /**
     * Plublica el ejecutable que realiza las descargas de datos
     */
    fun getConfig(context: Activity) {
        preDownload(context)
        CoroutineScope(Dispatchers.IO).launch {
            // When download fails, onConfigsLoaded and extraDownloads are skipped and only
            // onConfigsError has run.
            if(download(context)) {
                postDownload(context)
                onConfigsLoaded?.run()
                extraDownloads(context)
            }
        }
    }

    private fun preDownload(context: Activity) {
        // Preloading relies on ad configs saved on an earlier run, because it happens before the
        // new download.
        if(dbm.hasAdConfigs() && !silentMode) {
            startupAds.preload(context)
        }
    }

    /**
     * Download general
     */
    private fun download(context: Activity) : Boolean {
        init = System.currentTimeMillis()
        Log.logToFile("ConfigDownloader: download, init = $init")
        // Synchronous: it blocks the IO thread until ConfigParser has filled configs.
        val successDownload = Net.downloadSyncJSON(
            urlConfig, null,
            ConfigParser(configs)
        )
        Log.logToFile("ConfigDownloader: download, successDownload = $successDownload")
        // A failed request and an empty parse both count as failure: onConfigsError fires and
        // nothing is saved.
        if (!successDownload || configs.isEmpty()) {
            onConfigsError?.run()
            return false
        } else {
            // Resets the offline-use counter to 0, since the server answered with configs.
            dbm.saveConfig(Config.OFFLINE_USES, 0, true)
            Log.d("xxxxxx", "Offline uses ${dbm.getConfig(Config.OFFLINE_USES)}")
            Log.logToFile("ConfigDownloader: guardando config")
            val succes = dbm.saveConfigs(configs)
            Log.logToFile("ConfigDownloader: guardado = $succes")
            // Records when this config was saved, as epoch milliseconds stored as text.
            dbm.saveConfig(Config.TSTAMP_INIT, System.currentTimeMillis().toString(), true)
            // The timeout is applied only if the stored value is numeric, e.g. "30" becomes 30.
            // Otherwise the current connection timeout stays.
            dbm.getConfig(Config.VAL_TIMEOUT).takeIf { Utilities.isNumeric(it) }?.let {
                Net.setConectionsTiemout(it.toInt())
            }
            // Styles and the news worker read URLs from the configs just saved, so they must come
            // after saveConfigs.
            getStyles(context)
            DownloadNewsWorker.enqueueWork(context)
            return true
        }
    }

    private fun extraDownloads(context: Activity) {
        Log.logToFile("ConfigDownloader: extraDownloads()")
        GRPreferences.setTransformerUrl(context, dbm.getConfig(Config.PATH_IMG_TRANSFORMER))
        verifyNotificationRegistry(context)
        downloadImpresa(context)
        // Only a value of 1 downloads the wrapper file; any other value, including the default 0
        // for a missing one, deletes it.
        if(Utilities.coarseInt(dbm.getConfig(Config.ENABLE_WRAPPER_INCLUDES), 0) == 1) {
            Utils.downloadWrapperFile(context)
        } else {
            Utils.deleteWrapperFile(context)
        }
    }

    /**
     * Descargas de datos una vez cargada la configuracion
     */
    private fun postDownload(context: Activity) {
        Log.logToFile("ConfigDownloader: postDownload")
        // Without APP_VERSION, no GRDroid parameters, ad catalog, ad configs or GRID work are
        // processed on this run.
        if(!Utilities.isNullorEmpty(dbm.getConfig(Config.APP_VERSION))) {
            Log.logToFile("ConfigDownloader: postDownload() viene APP_VERSION")
            //Se actualizan los parametros de configuracion y se guardan en GRDroid.
            val params = if(!Utilities.isNullorEmptyList(configs)) {
                Config.getParamsFromValues(configs)
            } else {
                Config.getParamsFromDB(context, dbm)
            }
            params.idTicket = dbm.getConfig(Config.VAL_TICKET)
            GRDroid.setConfigParams(context, params)

            //Nexus Ads catalog and adconfig
            val adConfigs : MutableList<AdConfigParser.AdvertisementPlacement> = ArrayList()
            // The stored checksum is sent only when placements exist. With an empty placement
            // table it is replaced by an empty string.
            val prevCatalogChecksum =
                if(dbm.hasPlacements()) dbm.getConfig(Config.VAL_NEXUS_CATALOG_CHECKSUM)
                else ""
            val adsPlaza = context.getString(R.string.adsPlaza)
            val idApp = context.getString(R.string.idgrupo)
            val apiVersion = "4.0"
            val urlCatalog = AdUtils.processNexusCatalogUrl(
                dbm.getConfig(Config.URL_ADS_CATALOG),
                adsPlaza, prevCatalogChecksum, idApp, apiVersion, context
            )
            Log.i(TAG,"Ads Catalog url: $urlCatalog")
            val adCatalogLst : MutableList<NexusCatalogParser.AdvertisementNexus> = ArrayList()
            val adPlacements : MutableList<AdConfigParser.AdvertisementPlacement> = ArrayList()
            val sbNewCatalogChecksum = StringBuilder()
            Net.downloadSyncJSON(urlCatalog, null,
                NexusCatalogParser(adCatalogLst, adPlacements, sbNewCatalogChecksum))
            // The new checksum is stored only after saveNexusCatalog succeeds, so a failed save
            // keeps the old checksum for the next request.
            if(!Utilities.isNullorEmptyList(adPlacements)) {
                if(dbm.saveNexusCatalog(adCatalogLst, adPlacements, idApp)) {
                    dbm.saveConfig(Config.VAL_NEXUS_CATALOG_CHECKSUM,
                        sbNewCatalogChecksum.toString(), true)
                }
            } else {
                Log.e(TAG, "idApp: $idApp, Catalog empty !")
            }
            // Ad configs are saved only when the parse produced some; an empty or failed response
            // leaves the stored ones untouched.
            Net.downloadSyncJSON(dbm.getConfig(Config.URL_ADCONFIG), null,
                AdConfigParser(adConfigs))
            if (!Utils.isNullorEmptyList(adConfigs)) {
                dbm.saveAdConfigs(adConfigs)
            }

            //Modulo GRID => sync -> infostats
            if(GRID.authGetSyncGRID(context) && !silentMode) {
                if(!startupAds.preloaded) {
                    startupAds.load(context)
                }
                //TODO Verificar si debe de mostrarse siempre ?
                Utils.sendInfostats(context,
                    "287", "DesarrolloMovil_236", null)
            }
        } else {
            Log.logToFile("ConfigDownloader: postDownload() NO viene APP_VERSION")
        }
    }

    /**
     * Gets styles from the styles URL
     */
    private fun getStyles(context: Context) {
        // Styles are downloaded when no version is set, when it differs case-insensitively from
        // the last saved version, or when no styles are stored. For example, version "3" against a
        // last version of "2" triggers a download.
        val styleVersion = dbm.getConfig(Config.VAL_STYLE_VERSION)
        if (Utilities.isNullorEmpty(styleVersion)
            || !styleVersion.equals(dbm.getConfig(Config.VAL_STYLE_LAST_VERSION), ignoreCase = true) || !dbm.hasStyles()
        ) {
            val styleList: MutableList<Style?> = ArrayList()
            Net.downloadSyncXML(
                dbm.getConfig(Config.URL_STYLES), Xml.Encoding.UTF_8,
                StyleContentHandler(context, styleList,
                    ContextCompat.getColor(context, R.color.colorAccent)),
                null, null
            )
            // The last version advances only after the styles are saved, so a failed or empty
            // download is retried on the next run.
            if (styleList.isNotEmpty() && dbm.saveStyles(styleList)) {
                dbm.saveConfig(Config.VAL_STYLE_LAST_VERSION, styleVersion, true)
            } else {
                Log.e(TAG, "getStyles() Error dowloading Styles for hubs!")
            }
        }
    }

    /**
     * Download impresa groups
     */
    private fun downloadImpresa(context: Context) {
        // The URL is read through Utils.getDataManager rather than dbm.
        val impresaUrl = Utils.getDataManager(context).getConfig(Config.URL_IMPRESA_GRUPOS)
        val grupos : MutableList<ImpresaGrupo> = ArrayList()
        Net.downloadSyncXML(impresaUrl, Xml.Encoding.UTF_8, GruposImpresaHandler(grupos), null, null)
        // An empty or failed result leaves the fragment's previous groups and timestamp in place.
        if(!Utils.isNullorEmptyList(grupos)) {
            EdicionImpresaFragment.setGruposTst(System.currentTimeMillis())
            EdicionImpresaFragment.setImpresaGrupoList(grupos)
        }
    }

    /**
     * Check notification registry for device and plaza
     *
     * TODO Esto esta involucrado con el manejo de push_notification, extraerlo en un solo lugar...
     */
    private fun verifyNotificationRegistry(context: Context) {
        if (App.platform == App.OS_ANDROID) {
            val idPush = dbm.getConfig(Config.PN_ID_DISP)
            val tokenRegistry = dbm.getConfig(Config.PN_GCM_REG_TOKEN)
            Log.i(TAG, "verifyNotificationRegistry() FCM idPush:$idPush | tokenRegistry:$tokenRegistry")
            // Registration runs only when a token exists but no device id has been stored yet.
            if (Utilities.isNullorEmpty(idPush) && !Utilities.isNullorEmpty(tokenRegistry)) {
                PushNotification.configuraDispositivo(context, tokenRegistry)
            }
        }
    }

    fun interface OnConfigsLoaded {
        fun run()
    }

    fun interface OnConfigsError {
        fun run()
    }

    companion object {
        const val TAG = "ConfigDownloader"
    }
}
