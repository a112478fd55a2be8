/*
 * Gathers the app's shared helpers: building image-transformer, ad and promo URLs, share bundles,
 * wrapping print-edition text beside a thumbnail, comparing versions, file and download chores,
 * and routing an article to the screen that shows it. Most helpers read settings through one
 * DataBaseManager created lazily in dbm. isBusquedaOpinion, isBusquedaSociales and
 * getSeccionVideoName read dbm directly, so getDataManager must have run before them. The
 * transformer base URL and the screen-derived image sizes are cached in fields, and the share
 * configuration is cached for an hour. For some article types, open downloads the full article
 * asynchronously and calls itself again with the result.
 */
package com.tallevel.noticiasplay.utilities

import android.graphics.drawable.Drawable
import android.widget.ImageView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import coil.target.Target
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.MyApplicationContext
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grshare.Keys
import com.tallevel.grshare.ShareConfigs
import com.tallevel.noticiasplay.BuildConfig
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.activities.MediaActivity
import com.tallevel.noticiasplay.activities.MiCarpetaActivity
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloAudio
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.objects.ArticuloParcial
import com.tallevel.noticiasplay.objects.ArticuloPersonalize
import com.tallevel.noticiasplay.objects.ArticuloVideo
import com.tallevel.noticiasplay.objects.ArticuloWeb
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Fototienda
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import com.tallevel.noticiasplay.objects.MediaElement
import com.tallevel.noticiasplay.objects.PlecaCineguia
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.parser.WsNoticiasParser
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONTokener

/**
 * Builds the transformed image URL through Utilities, not Utils, and enqueues it on the image
 * loader of the application object. Because of the cast, the application class must be
 * MyApplicationContext, or a ClassCastException is thrown. The returned Disposable lets the caller
 * cancel the request.
 */
fun ImageView.loadImageTransformed(url: String?, imageTransformer: String?, width: Int, height: Int, onDrawable: (Drawable) -> Unit = {}): Disposable {
    val enhancedURLString = Utilities.getTransformedURL(context, url, imageTransformer, width, height)

    val request = ImageRequest.Builder(context)
        .data(enhancedURLString)
        .target(object : Target {
            // The drawable is set only on success, and onDrawable runs right after it is on this
            // view.
            override fun onSuccess(result: Drawable) {
                setImageDrawable(result)
                onDrawable.invoke(result)
            }

            override fun onStart(placeholder: Drawable?) {}

            // Start and error are ignored, so a failed load leaves whatever the view showed
            // before.
            override fun onError(error: Drawable?) = Unit
        })
        .build()
    
    return Coil.imageLoader(context.applicationContext as MyApplicationContext).enqueue(request)
}


object Utils {
    private const val INT_COLOR_YELLOW = -190
    private const val TAG_IMPRESA = "Impresa"
    val TAG = "Utils"

    val EMPTY = ""
    val TAG_AND = "and"
    val TAG_BB = "bb"
    val URL_PLAY_STORE = "https://play.google.com/store/apps/details?id="
    @JvmField
    val LOCALE_MX: Locale = Locale("es", "MX")
    /**
     * Level values accepted by showAdsByUserProfile: startup ads versus in-app ads.
     */
    val ADS_ARRANQUE = 1
    val ADS_APLICACION = 2

    const val LENGTH_SHORT = 0
    const val LENGTH_LONG = 1
    val TOAST_TOP = 0
    const val TOAST_CENTER = 1
    const val TOAST_BOTTOM = 2
    const val WAIT_DEFAULT = 500
    const val WAIT_SHORT = 250

    /**
     * Shared database manager, created on the first getDataManager call and then reused. Helpers
     * that read it directly see null until that first call.
     */
    private var dbm: DataBaseManager? = null
    /**
     * Cached share configuration and the epoch-millisecond time it was built. getShareConfigs
     * rebuilds both once the cache is older than an hour.
     */
    private var shareConfigs: ShareConfigs? = null
    private var shareTST: Long = 0
    /**
     * Holds at most one running DownloadNews. updateContent checks its running flag before
     * creating another.
     */
    private var downloadNews: DownloadNews? = null


    /**
     * Selects between the two cached widths used by getTransformedURL: SMALL is half the shorter
     * screen side and BIG is the longer side.
     */
    enum class SIZE {
        SMALL, BIG
    }

    @JvmStatic
    fun isNullorEmptyList(lst: List<*>?): Boolean {
        return lst == null || lst.isEmpty()
    }

    fun pxToDp(px: Double, ctx: Context?): Int {
        // Subtracts half a pixel before dividing by density, mirroring the rounding in dpToPx. A
        // null context throws on the !!. At density 2.75, 28 px gives (28 - 0.5) / 2.75 = 10 dp.
        return ((px - 0.5f) / Screen.getDensidad(ctx!!)).toInt()
    }

    @JvmStatic
    fun dpToPx(dp: Double, ctx: Context?): Int {
        // Adds 0.5 before truncating so the result rounds to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28 px.
        return (dp * Screen.getDensidad(ctx!!) + 0.5f).toInt()
    }

    @JvmStatic
    fun getDataManager(ctx: Context?): DataBaseManager {
        // Only the first call's context builds the manager, and later contexts are ignored. A null
        // context falls back to the MainActivity instance.
        if (dbm == null)
            dbm = DataBaseManager(ctx ?: MainActivity.getInstance())

        return dbm!!
    }

    /**
     * Callers must compare the result with tagGroup.size, not -1. Matching ignores case: for ["a",
     * "B"], tag "b" gives 1 and "c" gives 2. A null tag matches a null entry.
     */
    fun findTag(tagGroup: Array<out String?>, tag: String?): Int {
        //busca un tag en un grupo de tags, si no se encuentra regresa el tamaño del grupo
        var i = 0
        while (i < tagGroup.size) {
            if (tagGroup[i].equals(tag, ignoreCase = true))
                break
            i++
        }
        return i
    }

    /**
     * Computed from the screen on first use and never refreshed. Since they take the min and max
     * of width and height, rotation yields the same values.
     */
    private var smallSize: Int? = null
    private var bigSize: Int? = null

    private fun getSmall(context: Context): Int {
        if (smallSize == null)
            smallSize = Math.min(Screen.getWidth(context), Screen.getHeight(context)) / 2
        return smallSize!!
    }

    private fun getBig(context: Context): Int {
        if (bigSize == null)
            bigSize = Math.max(Screen.getWidth(context), Screen.getHeight(context))
        return bigSize!!
    }

    /**
     * Maps the SIZE choice to a pixel width and delegates to the Int overload; a null size is
     * treated as SMALL. On a 1080 x 2340 screen, SMALL gives 540 and BIG gives 2340.
     */
    fun getTransformedURL(
        context: Context,
        imgURL: String?,
        it: String?,
        size: SIZE?,
        height: Int,
        extraParams: String?
    ): String {
        return getTransformedURL(
            context, imgURL, it,
            when (size) {
                SIZE.BIG -> getBig(context)
                SIZE.SMALL -> getSmall(context)
                else -> getSmall(context)
            }, height, extraParams
        )
    }

    /**
     * Base URL of the image transformer, read from configuration on first use. If the read returns
     * null, the next call retries it. Any non-null value, including an empty one, is kept for the
     * life of the process.
     */
    private var transformerUrl: String? = null

    @JvmStatic
    fun getTransformedURL(
        context: Context?,
        imgURL: String?,
        it: String?,
        ancho: Int,
        alto: Int,
        extraParams: String?
    ): String {
        if (transformerUrl == null)
            transformerUrl = getDataManager(context).getConfig(Config.PATH_IMG_TRANSFORMER)

        val sb = StringBuilder()
        sb.delete(0, sb.length)

        // Without a transformer URL, the image URL is returned unchanged. Otherwise the query is
        // appended with the image URL inserted as given, and a zero or negative size leaves out
        // that limit. Base T, image a.jpg, ancho 800 and alto 0 give T?img=a.jpg&maxwidth=800.
        if (!TextUtils.isEmpty(transformerUrl)) {
            sb.append(transformerUrl)
            sb.append("?img=")
            sb.append(imgURL)
            sb.append(if (alto > 0) "&maxheight=$alto" else "")
            sb.append(if (ancho > 0) "&maxwidth=$ancho" else "")
            // An image type of "3" adds the blur flag. extraParams is appended verbatim, so it
            // must begin with its own "&".
            if ("3".equals(it, ignoreCase = true))
                sb.append("&blur=1")

            if (!TextUtils.isEmpty(extraParams))
                sb.append(extraParams)
        } else {
            sb.append(imgURL)
        }
        return sb.toString()
    }

    @JvmStatic
    fun parseFloat(strNumber: String, defVal: Float): Float {
        var valFloat = defVal
        // Returns defVal when the string is not a valid float; the failure is only logged.
        try {
            valFloat = strNumber.toFloat()
        } catch (nfe: NumberFormatException) {
            Log.e(TAG, "parseFloat(): " + nfe.message)
        }

        return valFloat
    }

    /**
     * Creates a new DownloadNews only when none is held or the held one is no longer running, so
     * repeated calls during a run do nothing.
     */
    fun updateContent(context: Context?) {
        if (downloadNews == null || !downloadNews!!.running) downloadNews =
            DownloadNews(context)
    }

    /**
     * Asks the held instance to stop but keeps the reference; updateContent replaces it once its
     * running flag turns false.
     */
    fun stopUpdate() {
        if (downloadNews != null) downloadNews!!.stopExecution()
    }

    /**
     * Builds a fresh MediaConfigs on every call from stored configuration, the subscriber session
     * and resources; nothing is cached.
     */
    fun getMediaConfigs(context: Context): MediaConfigs {
        val mediaConfigs = MediaConfigs()

        val dataManager = getDataManager(context)

        // Sharing is enabled only when the stored flag is exactly "1"; a missing value leaves it
        // disabled.
        mediaConfigs.shareEnabled =
            ("1" == dataManager!!.getConfig(Config.VAL_SHARE_VIDEO))
        // 0 is passed to coarseInt as the default behaviour value.
        mediaConfigs.discoverBehavior =
            Utilities.coarseInt(
                dataManager.getConfig(Config.VAL_DISCOVER_BEHAVIOR),
                0
            )
        mediaConfigs.playerCode = dataManager.getConfig(Config.VAL_PCODE)
        mediaConfigs.playerDomain = dataManager.getConfig(Config.VAL_PDOMAIN)
        mediaConfigs.urlNewsletter =
            dataManager.getConfig(Config.URL_VIDEO_NEWSLETTER)

        mediaConfigs.idSuscriptor = Cierre.getIdSuscriptor()
        mediaConfigs.grid = GRID.getStoredGRID(context)
        mediaConfigs.shareText = dataManager.getConfig(Config.VAL_SHARE_MSG)
        mediaConfigs.appName = context.getString(R.string.app_name_gr)
        mediaConfigs.idApp = context.getString(R.string.idgrupo)
        mediaConfigs.appVersion = "4.0"
        mediaConfigs.set3Modulo("70")
        mediaConfigs.set3ModuloError("70")
        mediaConfigs.nombreCuenta = Cierre.getNombreCuenta()
        mediaConfigs.urlConcentradora = getWebSite(context)
        mediaConfigs.urlAppDownload =
            dataManager.getConfig(Config.URL_CONCENTRADORA)
        mediaConfigs.urlWebsite = getWebSite(context)
        mediaConfigs.externalStoragePath =
            AppStorage.getExternalStoragePath(context)
        mediaConfigs.timeoutMillis =
            dataManager.getConfig(Config.VAL_PLAYER_FALLBACK)
        mediaConfigs.transformerUrl =
            dataManager.getConfig(Config.PATH_IMG_TRANSFORMER)

        return mediaConfigs
    }

    /** @return true si la versión nueva es mayor a la versión actual */
    fun isUpdateRequired(versionActual: String?, versionNueva: String?): Boolean {
        var retVal = false
        // posiciones 0..2 para la versión actual y 3..5 para la versión nueva
        val versions = intArrayOf(0, 0, 0, 0, 0, 0, 0)

        // If either version is null, the result is false. Each string is split on dots into
        // integers: the current version fills slots 0..2, the new one fills slots 3..5, and
        // missing parts stay 0. A non-numeric part is caught below and leaves the result false.
        if (versionActual != null && versionNueva != null) {
            try {
                var init = 0
                var end = 0
                var currentIndex = 0

                // Each pass reads the text up to the next dot, or the rest once no dot remains;
                // for "4.0" the passes store 4 and then 0.
                do {
                    end = versionActual.indexOf('.', init)
                    if (end > 0) {
                        val value = versionActual.substring(init, end)
                        versions[currentIndex] = value.toInt()
                    } else {
                        val value = versionActual.substring(init)
                        versions[currentIndex] = value.toInt()
                    }
                    init = end + 1
                    currentIndex++
                } while (end != -1)

                init = 0
                end = 0
                currentIndex = 3

                // Only the first three parts of the new version are read, because the loop stops
                // at slot 6; a fourth part is ignored.
                do {
                    end = versionNueva.indexOf('.', init)
                    if (end > 0) {
                        val value = versionNueva.substring(init, end)
                        versions[currentIndex] = value.toInt()
                    } else {
                        val value = versionNueva.substring(init)
                        versions[currentIndex] = value.toInt()
                    }
                    init = end + 1
                    currentIndex++
                } while (end != -1 && currentIndex < 6)

                // Compares major, then minor, then patch, each only when the earlier parts are
                // equal. Current 4.0 against new 4.1 gives 0 < 1 with equal majors, so true.
                // Current 4.1 against new 4.0.5 gives false.
                if (versions[0] < versions[3] ||
                    (versions[1] < versions[4] && versions[0] == versions[3]) ||
                    (versions[2] < versions[5] && versions[0] == versions[3] &&
                            versions[1] == versions[4])
                ) retVal = true
            } catch (nfe: NumberFormatException) {
                Log.e(
                    TAG, "NFE " + nfe.message + " parsing versionAct " + versionActual +
                            " and versionNew " + versionNueva
                )
            } catch (e: Exception) {
                Log.e(
                    TAG, "Ex " + e.message + " parsing versionAct " + versionActual +
                            " and versionNew " + versionNueva
                )
            }
        }

        return retVal
    }

    /**
     * Returns the same instance for an hour after it is built, so field changes made by one caller
     * are seen by every later caller in that hour.
     */
    @JvmStatic
    fun getShareConfigs(context: Context): ShareConfigs {
        // la configuración se refresca cada hora
        if (shareConfigs == null || (System.currentTimeMillis() - shareTST) > 3600000L) {
            val dbm = getDataManager(context)
            shareConfigs = ShareConfigs()
            shareConfigs!!.appVersion = "4.0"
            shareConfigs!!.configVersion =
                dbm!!.getConfig(Config.VAL_SHARE_VERSION)
            shareConfigs!!.idApp = context.getString(R.string.idgrupo)
            shareConfigs!!.product = dbm.getConfig(Config.VAL_SHARE_PRODUCT)
            shareConfigs!!.shareVersion =
                dbm.getConfig(Config.VAL_SHARE_VERSION)
            shareConfigs!!.tempPath = context.cacheDir.absolutePath
            shareConfigs!!.urlConfig =
                dbm.getConfig(Config.URL_SHARE)
            shareConfigs!!.urlWs = dbm.getConfig(Config.URL_WSSHARE)
            shareConfigs!!.showComposer =
                dbm.getConfig(Config.VAL_SHARE_COMPOSER)
            shareConfigs!!.urlEmail = dbm.getConfig(Config.URL_EMAIL_SHARE)
            // 6000 is the default timeout passed to coarseInt.
            shareConfigs!!.share_timeout = Utilities.coarseInt(
                dbm.getConfig(Config.SHARE_TIMEOUT), 6000
            )

            // The timestamp is taken after the rebuild, so the hour counts from the moment the
            // configuration was built.
            shareTST = System.currentTimeMillis()
        }

        return shareConfigs!!
    }

    @JvmStatic
    fun getShareKeys(context: Context?): Keys {
        val keys = Keys()

        // With a null context, an empty Keys is returned. The Facebook values come from
        // configuration and the Twitter ones from string resources.
        if (context != null) {
            val resources = context.resources
            keys.facebookAppId = getDataManager(context)!!.getConfig(Config.FB_APP_ID)
            keys.facebookRedirectUri = getDataManager(context)!!.getConfig(Config.FB_REDIRECT)
            keys.twitterConsumerKey = resources.getString(R.string.TwitterConsumerKey)
            keys.twitterConsumerSecret =
                resources.getString(R.string.TwitterConsumerSecretKey)
        }

        return keys
    }

    /**
     * Packs an article into the Bundle keys the share component reads. SHARE_URL, SHARE_SHORT and
     * SHARE_USER are left empty. contentType is 0 here, 2 for a photo and 6 for a print article.
     */
    @JvmStatic
    fun getShareContent(ctx: Context, a: ArticuloBase): Bundle {
        val content = Bundle()
        content.putInt("SHARE_TYPE", 0)
        content.putString("SHARE_TITLE", a.titulo)
        content.putString("SHARE_RESUME", a.resumen)
        // Full articles share their body text; every other type shares its summary as content.
        if (a is Articulo)
            content.putString("SHARE_CONTENT", a.texto)
        else
            content.putString("SHARE_CONTENT", a.resumen)
        content.putString("SHARE_IS3IDFP", a.infostatsIdfp)
        content.putString("SHARE_IS3FECHA", a.infostatsFechapub)
        content.putString("SHARE_URL", "")
        content.putString("SHARE_SHORT", "")
        content.putString("SHARE_GRID", GRIDPreferences.getGRID(ctx, 0))
        content.putString("SHARE_USER", "")
        // For a personalized entry, the type string comes from the wrapped article, which must
        // already be set or the !! throws.
        if (a is ArticuloPersonalize)
            content.putString("SHARE_TIPOWSS", a.articulo!!.tipowss)
        else
            content.putString("SHARE_TIPOWSS", a.tipowss)
        content.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_APPURL", getWebSite(ctx))
        content.putString("SHARE_APPDOWN", getDataManager(ctx).getConfig(Config.URL_ANDROID_MARKET))
        content.putString("SHARE_URLMARCA", getDataManager(ctx).getConfig(Config.URL_CONCENTRADORA))
        content.putInt("contentType", 0)
        content.putString("SHARE_AUTOR", a.autor)
        return content
    }

    /**
     * Shares a photo as a file. The image is expected at the external storage path plus the MD5 of
     * its BIG transformed URL, and it is copied beside itself with a .jpg suffix. The .jpg path
     * goes into the bundle even when the source is missing and nothing was copied.
     */
    fun getShareContent(ctx: Context, foto: MediaElement): Bundle {
        val content = Bundle()
        content.putString("SHARE_TITLE", foto.pie)
        content.putString("SHARE_RESUME", foto.pie)
        content.putString("SHARE_CONTENT", foto.pie)
        content.putString("SHARE_URL", "")
        content.putString("SHARE_SHORT", "")

        val imgUrl = getTransformedURL(ctx, foto.imageUrl, foto.it, SIZE.BIG, 0, null)
        val path = AppStorage.getExternalStoragePath(ctx) + Utilities.md5(imgUrl)
        val temp = "$path.jpg"
        copyFile(path, temp)

        content.putString("SHARE_FILE",  temp)
        content.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_APPURL", getWebSite(ctx))
        content.putString("SHARE_APPDOWN", getDataManager(ctx).getConfig(Config.URL_ANDROID_MARKET))
        content.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_GRID", GRID.getStoredGRID(ctx))
        val dbManager = getDataManager(ctx)
        content.putString("SHARE_URLMARCA", dbManager.getConfig(Config.URL_CONCENTRADORA))
        content.putString("SHARE_USER", Cierre.getNombreCuenta())

        // Only Foto elements are accepted; any other MediaElement throws ClassCastException at
        // this cast.
        content.putString("SHARE_TIPOWSS", (foto as Foto).tipowss)
        content.putInt("contentType", 2)

        return content
    }

    //share imagen
    fun getShareContent(ctx: Context, aei: ImpresaArticulo): Bundle {
        // Same flow as the photo overload, for a print-edition article. The HTML content is
        // reduced to plain text, and the image URL is transformed with no image type, so no blur
        // flag is added.
        val content = Bundle()

        content.putString("SHARE_TITLE", aei.titulo)
        content.putString("SHARE_RESUME", aei.balazo)
        content.putString("SHARE_CONTENT", Utilities.fromHtml(aei.contenido).toString())
        content.putString("SHARE_URL", "")
        content.putString("SHARE_SHORT", "")

        val imgUrl = getTransformedURL(ctx, aei.imgUrl, null, SIZE.BIG, 0, null)
        val path = "${AppStorage.getExternalStoragePath(ctx)}${Utilities.md5(imgUrl)}"
        val temp = "$path.jpg"
        copyFile(path, temp)

        content.putString("SHARE_FILE",  temp)
        content.putString("SHARE_APP", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_APPURL", getWebSite(ctx))
        val dbManager = getDataManager(ctx)
        content.putString("SHARE_APPDOWN", dbManager.getConfig(Config.URL_ANDROID_MARKET))
        content.putString("SHARE_EXTRA3", ctx.getString(R.string.app_name_gr))
        content.putString("SHARE_GRID", GRID.getStoredGRID(ctx))
        content.putString("SHARE_URLMARCA", dbManager.getConfig(Config.URL_CONCENTRADORA))
        content.putString("SHARE_USER", Cierre.getNombreCuenta())

        content.putString("SHARE_TIPOWSS", aei.tipoWss)
        content.putInt("contentType", 6)

        return content
    }

    // process params for Ads
    @JvmStatic
    fun processAdUrl(
        context: Context, url: String?, width: Int, height: Int,
        seccion: String?, subseccion: String?
    ): String {
        // An empty or null url returns an empty string. Otherwise the ad size, the placeholders
        // and the common app parameters are filled in.
        var adUrl = EMPTY

        if (!Utilities.isNullorEmpty(url)) {
            // The density-bucket thresholds are 568 and 736 scaled by screen density. At density 3
            // they are 1704 and 2208 px, so a 1080 px wide screen is "compact", and only widths
            // above 2208 give "big".
            val sizeSmall = (568 * Screen.getDensidad(context)).toInt()
            val sizeMedium = (736 * Screen.getDensidad(context)).toInt()
            val screenWidth = Screen.getWidth(context)

            adUrl = url!!
            adUrl += "&anchoc=$width&altoc=$height"
            val plaza = context.getString(R.string.plazadesc)
            adUrl = adUrl.replace("[plaza]", plaza)
            adUrl = adUrl.replace(
                "[plataforma]",
                (if (Screen.isTablet(context)) "androidtab" else "android")
            )
            adUrl = adUrl.replace("[aplicacion]", "noticias")
            adUrl = adUrl.replace("[densidad]", if (screenWidth > sizeMedium) "big" else if (screenWidth >= sizeSmall) "regular" else "compact")

            // The [seccion] and [subseccion] placeholders stay untouched when no value is given.
            // The section is lowercased before it is normalized and the subsection after, both
            // with the Mexican locale.
            if (!Utilities.isNullorEmpty(seccion)) {
                var secc: String? = seccion?.lowercase(LOCALE_MX)
                secc = Utilities.normalizeString(secc)
                adUrl = adUrl.replace("[seccion]", secc!!)
            }

            if (!Utilities.isNullorEmpty(subseccion)) {
                var subSecc: String? = Utilities.normalizeString(subseccion)
                subSecc = subSecc?.lowercase(LOCALE_MX)
                adUrl = adUrl.replace("[subseccion]", subSecc!!)
            }

            // The common idapp, grid, version and fpcuenta parameters are appended last, after all
            // replacements.
            adUrl += getAdsParams(context)
        }
        Log.d(TAG, "processAdUrl() adUrl:" + adUrl)
        return adUrl
    }

    @JvmStatic
    fun processPromoUrl(context: Context, url: String): String {
        @Suppress("NAME_SHADOWING") var url = url
        // Every occurrence of each placeholder is replaced. The subscriber profile must be
        // non-null, or the !! below throws.
        if (!Utilities.isNullorEmpty(url)) {
            url = url.replace("[app_id]", context.getString(R.string.idgrupo))
            url = url.replace("[app_grid]", GRID.getStoredGRID(context))
            url = url.replace("[app_version]", "4.0")
            url = url.replace(
                "[app_usuario]",
                Utilities.getReffpUser(context)
            )

            url = url.replace("[app_configuro_anuncios]", getAdsConfigChanged(context))
            val credenciales = Cierre.getCredentials(context)
            url = url.replace("[app_perfil]", credenciales.perfilSuscriptor!!)
        }
        return url
    }

    /**
     * Returns "1" when the current profile has either all ads or startup ads switched off, else
     * "0". The value fills [app_configuro_anuncios].
     */
    private fun getAdsConfigChanged(context: Context): String {
        val dataManager = getDataManager(context)
        Log.i(
            TAG, "buildWebView ANUNCIOS_DESACTIVADOS : "
                    + Utilities.getAdsConfTodosByProfile(context)
                    + " ARRANQUE "
                    + Utilities.getAdsConfArranqueByProfile(context)
        )
        return if ("1" == Utilities.getAdsConfTodosByProfile(context) ||
            "1" == Utilities.getAdsConfArranqueByProfile(context)
        ) {
            Log.i(
                TAG, "buildWebView Deshabilitar anuncios ACTIVADO: ANUNCIOS_DESACTIVADOS : " +
                        Utilities.getAdsConfTodosByProfile(context) + " ARRANQUE " +
                        Utilities.getAdsConfArranqueByProfile(context)
            )
            "1"
        } else "0"
    }

    /**
     * Values are concatenated without URL encoding. The fragment starts with "&" so it can follow
     * an existing query.
     */
    private fun getAdsParams(ctx: Context): String {
        val idApp = ctx.getString(R.string.idgrupo)
        val grid = GRID.getStoredGRID(ctx)
        val version = "4.0"
        val user = Utilities.getReffpUser(ctx)

        return "&idapp=$idApp&grid=$grid&version=$version&fpcuenta=$user"
    }

    /**
     * Copies a file in 1 KB chunks, creating the target's parent folders first. Returns false only
     * when an exception occurs; a missing source copies nothing and still returns true.
     */
    private fun copyFile(from: String?, to: String?): Boolean {
        // en to se debe indicar nombre de archivo
        try {
            // The target path must contain a "/". Without one, lastIndexOf returns -1, substring
            // throws and the method returns false.
            val folder = to!!.substring(0, to.lastIndexOf('/'))
            val dir = File(folder)
            dir.mkdirs()

            val nombre_archivo = to.substring(to.lastIndexOf('/') + 1)
            val targetLocation = File(dir, nombre_archivo)

            val source = File(from)
            if (source.exists()) {
                val `in` = FileInputStream(from)
                val out = FileOutputStream(targetLocation)

                // Copy the bits from instream to outstream
                val buf = ByteArray(1024)
                var len: Int
                while ((`in`.read(buf).also { len = it }) != -1) {
                    out.write(buf, 0, len)
                }
                `in`.close()
                out.close()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Copy exception " + e.message)
            return false
        }
        return true
    }

    @JvmStatic
    fun startAnimation(context: Context?, view: View, idAnimation: Int) {
        val animation = AnimationUtils.loadAnimation(context, idAnimation)
        view.startAnimation(animation)
    }

    @JvmStatic
    fun stopAnimation(view: View) {
        view.clearAnimation()
    }

    /**
     * Blocking download that does nothing when the URL is empty or the file is already on disk, so
     * an existing file is never refreshed. Only IOException is caught.
     */
    private fun downloadImageSync(urlImg: String?, path: String?, fileName: String?) {
        val file = File(path, fileName)
        if (!Utilities.isNullorEmpty(urlImg) && !file.exists()) {
            try {
                val response = SimpleRequest.get(
                    urlImg,
                    Net.buildContentValues("Accept-Encoding", "gzip")
                )
                AppStorage.writeFileToDisk(response!!.data, path, fileName)
            } catch (ioe: IOException) {
                Log.e(TAG, "downloadImageSync(): IOE " + ioe.message)
            }
        } else {
            Log.i(TAG, "imageExist: " + file.exists())
        }
    }

    /**
     * Runs downloadImageSync on a new IO coroutine scope for each call. The listener is invoked on
     * that background thread after the attempt, whether or not a file was written, so UI work
     * inside it must switch to the main thread.
     */
    @JvmStatic
    fun downloadImageAsync(
        urlImg: String, path: String, fileName: String,
        listener: DownloadListener?
    ) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            downloadImageSync(urlImg, path, fileName)
            listener?.onImagesReady()
        }
    }

    /**
     * Tablets get 3 columns in landscape and 2 in portrait; phones get 2 in landscape and 1 in
     * portrait.
     */
    @JvmStatic
    fun getNumColumns(context: Context?): Int {
        var cols = 2
        if (Screen.isTablet(context!!)) {
            if (Screen.isLandscape(context)) cols = 3
        } else {
            if (!Screen.isLandscape(context)) cols = 1
        }
        return cols
    }

    /**
     * Both path and name must be non-empty. Outcomes are only logged, never reported to the
     * caller.
     */
    private fun deleteFile(path: String?, name: String?) {
        if (!Utilities.isNullorEmpty(path) && !Utilities.isNullorEmpty(name)) {
            val file = File(path, name)
            if (file.exists()) {
                val deleted = file.delete()
                Log.w(TAG, "deleteFile(): " + if (deleted) "file deleted correctly" else "file NOT deleted")
            } else Log.e(TAG, "deleteFile(): file not found")
        } else Log.e(TAG, "deleteFile(): path/name null or empty")
    }

    /**
     * Deletes each named file under path on a background coroutine; the call returns without
     * waiting for the deletions.
     */
    @JvmStatic
    fun deleteFiles(path: String, lstNames: List<String>) {
        val scope = CoroutineScope(Dispatchers.IO)
        scope.launch {
            for (name in lstNames) deleteFile(path, name)
        }
    }

    /**
     * A null or empty format uses yyyyMMdd. Formatting uses the Mexican locale and the device's
     * default time zone.
     */
    @JvmStatic
    fun getCurrentDate(myFormat: String?): String {
        val dateFormat =
            SimpleDateFormat(if (Utilities.isNullorEmpty(myFormat)) "yyyyMMdd" else myFormat, LOCALE_MX)
        return dateFormat.format(Date())
    }

    /**
     * Expects a yyyyMMdd string. Characters 4 to 7 (month and day) are kept and prefixed with the
     * current year minus three; a shorter non-empty string throws.
     */
    @JvmStatic
    fun get3YearsAgo(fecha: String): String {
        var fecha3AgoStr = ""

        if (!Utilities.isNullorEmpty(fecha)) {
            val mes = fecha.substring(4, 6)
            val dia = fecha.substring(6, 8)
            val ano3Ago = Calendar.getInstance()[Calendar.YEAR] - 3
            fecha3AgoStr = ano3Ago.toString() + mes + dia
        }

        return fecha3AgoStr
    }

    @JvmStatic
    fun isEmailValid(emailAddress: String?): Boolean {
        val EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9.!#$%&'*+/=?^_`{|}~-]+@"
                    + "((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\])"
                    + "|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))$"
        )
        return EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches()
    }

    //<editor-fold desc="Flow TEXT">
    @JvmStatic
    fun flowText(context: Context, text: String, thumbnailView: View, msgView: TextView) {
        //el inicial
        @Suppress("NAME_SHADOWING") var text = text
        //verifica que el layout esta listo
        if (thumbnailView.isLaidOut && !thumbnailView.isLayoutRequested) {
            // This branch runs at once when the thumbnail is already laid out; otherwise the same
            // steps run once from the layout listener below. The image height plus its margin sets
            // how many lines the margin span covers. An image 200 px tall with font spacing 40
            // gives ceil(220 / 40) + 1 = 7 lines.
            thumbnailView.measure(Screen.getWidth(context), Screen.getHeight(context))

            // se agrega un margen extra al alto y ancho de la imagen
            val imageHeight: Int = thumbnailView.measuredHeight + 20
            val imageWidth: Int = thumbnailView.measuredWidth + 5

            //textview information
            val textLineHeight: Float = msgView.paint.fontSpacing

            Log.w(
                TAG_IMPRESA,
                "/*-----------------------------------------------------------*/"
            )
            Log.w(
                TAG_IMPRESA, " Screen.getDensidad: " + Screen.getDensidad(context) +
                        " " + msgView.paint.textSize
            )
            Log.w(
                TAG_IMPRESA, "imageHeight: " + imageHeight + " imageWidth: " +
                        imageWidth + " textLineHeight: " + textLineHeight
            )

            //las lineas que abarca la imagen + 1 por seguridad
            val lines: Int = Math.ceil((imageHeight / textLineHeight).toDouble()).toInt() + 1
            // getMaxCount returns the start index of each line after a break. The last index marks
            // where text stops running beside the image, or 0 when no line filled the available
            // width.
            var maxcount: Int = getMaxCount(msgView, text, lines, imageWidth).lastOrNull()?: 0

            // lastSpace is the last space at or before that index.
            val lastSpace: Int = text!!.lastIndexOf(' ', maxcount)
            var separadorLinea: String = System.getProperty("line.separator")!!

            Log.w(
                TAG_IMPRESA, "textLineHeight: " + textLineHeight + " lines: " + lines +
                        " imageWidth: " + imageWidth + " height: " + imageHeight
            )
            Log.w(
                TAG_IMPRESA, "maxcount: " + maxcount + " lastSpace: " + lastSpace +
                        "textLength " + text.length
            )


            // When the cut falls inside the text and the character before it is not a line
            // separator, the last space before the cut becomes a newline and the cut moves to it.
            // The span then ends on a whole word. Text with no space before the cut is left as is.
            if (lastSpace >= 0 && maxcount > 0 && maxcount < text.length) {
                val lastChar  = text.substring(maxcount-1,maxcount)
                if(!lastChar.equals(separadorLinea, ignoreCase = true)) {
                    val stringA = text.substring(0, lastSpace)
                    val stringB = text.substring(lastSpace + 1)

                    text = "$stringA\n$stringB"
                    maxcount = lastSpace
                }
            }


            Log.w(
                TAG_IMPRESA, "imageWidth: " + imageWidth + " maxcount final: " +
                        maxcount + " lastSpace: " + lastSpace
            )

            // The place phrase depends on the idPlaza resource and is empty for unknown ids.
            val plaza: String = getStringPlaza(context)

            //given text
            val wrappedTxt: Spannable = SpannableString(text)

            // The margin span receives the line count and image width and covers characters 0 up
            // to maxcount.
            wrappedTxt.setSpan(
                CustomMarginSpan(lines, imageWidth),
                0, maxcount,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // resalta el nombre de la plaza
            if (wrappedTxt.contains(plaza)) {
                // Only the first occurrence of the place phrase gets the plaza colour, the serif
                // face and bold.
                val startPlazaIndex: Int = text.indexOf(plaza)
                val endPlazaIndex: Int = startPlazaIndex + plaza.length

                wrappedTxt.setSpan(
                    ForegroundColorSpan(
                        context.resources.getColor(
                            R.color.colorPlaza
                        )
                    ),
                    startPlazaIndex,
                    endPlazaIndex,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                wrappedTxt.setSpan(
                    TypefaceSpan("serif"),
                    startPlazaIndex,
                    endPlazaIndex,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                wrappedTxt.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startPlazaIndex,
                    endPlazaIndex,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE
                )
            }

            msgView.text = wrappedTxt
        } else {
            // The listener removes itself on its first call, so later layout passes do not rewrap
            // text that is already set.
            thumbnailView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)

                    // Same computation as the immediate branch above, now that the thumbnail has a
                    // size.
                    thumbnailView.measure(Screen.getWidth(context), Screen.getHeight(context))

                    // se agrega un margen extra al alto y ancho de la imagen
                    val imageHeight: Int = thumbnailView.measuredHeight + 20
                    val imageWidth: Int = thumbnailView.measuredWidth + 5

                    //textview information
                    val textLineHeight: Float = msgView.paint.fontSpacing

                    Log.w(
                        TAG_IMPRESA,
                        "/*-----------------------------------------------------------*/"
                    )
                    Log.w(
                        TAG_IMPRESA,
                        " Screen.getDensidad: " + Screen.getDensidad(context) + " " + msgView.paint.textSize
                    )
                    Log.w(
                        TAG_IMPRESA, "imageHeight: " + imageHeight + " imageWidth: " +
                                imageWidth + " textLineHeight: " + textLineHeight
                    )

                    //las lineas que abarca la imagen + 1 por seguridad
                    val lines: Int = Math.ceil((imageHeight / textLineHeight).toDouble()).toInt() + 1
                    var maxcount: Int = getMaxCount(msgView, text, lines, imageWidth).lastOrNull()?: 0

                    val lastSpace: Int = text!!.lastIndexOf(' ', maxcount)
                    var separadorLinea: String = System.getProperty("line.separator")!!

                    Log.w(
                        TAG_IMPRESA, "textLineHeight: " + textLineHeight + " lines: " + lines +
                                " imageWidth: " + imageWidth + " height: " + imageHeight
                    )
                    Log.w(
                        TAG_IMPRESA, "maxcount: " + maxcount + " lastSpace: " + lastSpace +
                                "textLength " + text?.length
                    )


                    if (lastSpace >= 0 && maxcount > 0 && maxcount < text?.length!!) {
                        val lastChar  = text?.substring(maxcount-1,maxcount)
                        if(!lastChar.equals(separadorLinea, ignoreCase = true)) {
                            val stringA = text?.substring(0, lastSpace)
                            val stringB = text?.substring(lastSpace + 1)
                            text = "$stringA\n$stringB"
                            maxcount = lastSpace
                        }
                    }


                    Log.w(
                        TAG_IMPRESA, "imageWidth: " + imageWidth + " maxcount final: " +
                                maxcount + " lastSpace: " + lastSpace
                    )

                    val plaza: String = getStringPlaza(context)

                    //given text
                    val wrappedTxt: Spannable = SpannableString(text!!)

                    wrappedTxt.setSpan(
                        CustomMarginSpan(lines, imageWidth),
                        0, maxcount,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )

                    // resalta el nombre de la plaza
                    if (wrappedTxt.contains(plaza)) {
                        val startPlazaIndex: Int = text!!.indexOf(plaza)
                        val endPlazaIndex: Int = startPlazaIndex + plaza.length

                        wrappedTxt.setSpan(
                            ForegroundColorSpan(
                                context.resources.getColor(
                                    R.color.colorPlaza
                                )
                            ),
                            startPlazaIndex,
                            endPlazaIndex,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        wrappedTxt.setSpan(
                            TypefaceSpan("serif"),
                            startPlazaIndex,
                            endPlazaIndex,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        wrappedTxt.setSpan(
                            StyleSpan(Typeface.BOLD),
                            startPlazaIndex, endPlazaIndex,
                            Spanned.SPAN_INCLUSIVE_INCLUSIVE
                        )
                    }

                    msgView.text = wrappedTxt
                }
            })
        }
    }

    /**
     * Maps idPlaza "1", "2" and "3" to their place strings; any other id yields an empty string.
     */
    private fun getStringPlaza(context: Context): String {
        return when (context.getString(R.string.idPlaza)) {
            "1" -> {
                context.getString(R.string.enReforma)
            }
            "2" -> {
                context.getString(R.string.enElNorte)
            }
            "3" -> {
                context.getString(R.string.enMural)
            }
            else -> {
                EMPTY
            }
        }
    }

    /**
     * Measures the text one character at a time against the TextView's measured width minus the
     * image width, breaking lines as a layout would. It stops after the given number of lines or
     * at the end of the text. Returns the start index of each line after a break, so the TextView
     * must already be measured.
     */
    private fun getMaxCount(txt: TextView, text: String?, lines: Int, imageWidth: Int): MutableList<Int> {
        val textLength: Int = text!!.length
        val availableWidth: Int = txt.measuredWidth - imageWidth
        val paint: TextPaint = txt.paint
        val separadorLinea: String = System.getProperty("line.separator")!!

        val lstIndexOfEOL: MutableList<Int> = ArrayList()

        Log.e(
            TAG_IMPRESA, "Available Text width " + availableWidth
                    + ", max lines " + lines + ", measured width " + txt.measuredWidth
        )

        var height: Int = 0
        var startPos: Int = 0
        var endPos: Int = 1

        // endPos grows by one on each pass, while startPos moves only on a break, so each pass
        // measures the current line's text so far.
        while (height < lines && endPos < textLength) {
            val toMeasure = text.substring(startPos, endPos)

            val measuredWidth: Float = paint.measureText(toMeasure)
            //Se agrega por si hay enter dentro de texto..
            if (toMeasure.contains(separadorLinea)) {
                // A line separator counts as two lines, and measuring restarts after it; no break
                // index is recorded for it.
                height += 2
                Log.v(TAG_IMPRESA, "ENTER ($height): $toMeasure")
                startPos = ++endPos
                continue
            }

            // The line breaks after its last space, else after its last dash, else at its full
            // length. For "aaa bb", the next line starts at offset 4, at "bb".
            if (measuredWidth >= availableWidth) {
                //search for previous space
                var nextIndex: Int = toMeasure.lastIndexOf(" ") + 1
                //if no space is found, search for a previous dash
                if (nextIndex == 0) {
                    nextIndex = toMeasure.lastIndexOf("-") + 1
                    //if no dash is found. set to last char.
                    if (nextIndex == 0) nextIndex = toMeasure.length
                }
                startPos += nextIndex
                ++height
                Log.v(TAG_IMPRESA, "EOL ($height): $toMeasure me: $measuredWidth")
                lstIndexOfEOL.add(startPos)
            }
            ++endPos
        }
        return lstIndexOfEOL
    }
    //</editor-fold>

    //region other utils

    @JvmStatic
    fun hideKeyboard(activity: Activity?) {
        // With a null activity, this only logs.
        if (activity != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?

            //check if no view has focus:
            var view = activity.currentFocus
            // Without a focused view, a View created for this call supplies the window token.
            if (view == null) view = View(activity)
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        } else {
            Log.w("Utils", "can't hide Keyboard: null activity")
        }
    }

    /**
     * Adds string arguments, given as key/value pairs, to the fragment's existing arguments,
     * creating the Bundle if needed: ("a", "1", "b", "2") stores a=1 and b=2. An odd number of
     * strings adds nothing. The same fragment is returned for chaining.
     */
    fun bundleString(fr: Fragment?, vararg keyvaluepair: String): Fragment? {
        if (fr != null) {
            //se entregan parejas de valores: (clave,valor, clave,valor)

            if (keyvaluepair.size % 2 == 0) {
                var i=0
                var args = fr.arguments
                if (args == null) args = Bundle()

                // j walks the value positions 1, 3, 5, and i points at the key just before each.
                for (j in 1 until keyvaluepair.size step 2) {
                    args.putString(keyvaluepair[i], keyvaluepair[j])
                    i+=2
                }
                fr.arguments = args
            }
        }
        return fr
    }

    /**
     * Launches the installed app's launcher activity, or opens its store listing when the package
     * is not installed. Any exception, such as no app being able to handle the intent, is only
     * logged.
     */
    @JvmStatic
    fun openApplication(packageName: String, ctx: Context) {
        try {
            if (Utilities.isPackageInstalled(packageName, ctx)) {
                val intent = ctx.packageManager.getLaunchIntentForPackage(packageName)
                if (intent != null) {
                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                    ctx.startActivity(intent)
                }
            } else {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(URL_PLAY_STORE + packageName)))
            }
        } catch (t: Exception) {
            Log.e(TAG, "Ocurrio un error al abrir aplicación :"+t.message)
        }
    }
    //endregion

    fun fototiendaToFoto(data: MutableList<Fototienda?>): Array<Foto> {
        //filter all null elements
        val arrayTemp = ArrayList<Fototienda>()
        // Null entries are dropped first, so the result can be shorter than the input.
        for (m in data)
            if (m != null) arrayTemp.add(m)

        val lstFoto = ArrayList<Foto>()

        // convertir a foto
        for (i in 0 until arrayTemp.size) {
            val f = Foto()
            f.pie = arrayTemp[i].personajes
            f.imageUrl = arrayTemp[i].pathPreview
            f.tipowss = ""

            lstFoto.add(f)

            // Elements of type "20" store the folio in ftVidFolio and use the thumbnail as the
            // image. The Foto is already in the list, so these writes change that entry.
            if (arrayTemp[i].tipoElemento == "20") {
                f.ftVidFolio = arrayTemp[i].folio
                f.imageUrl = arrayTemp[i].thumbnailUrl
            }
        }

        return lstFoto.toTypedArray()
    }


    /**
     * Image-size codes accepted by getDownloadImageWidth.
     */
    const val IMAGE_SIZE_HUB = 1
    const val IMAGE_SIZE_HUB_CARPETA = 2
    val IMAGE_SIZE_PRIME = 3
    val IMAGE_SIZE_PRIME_PREV = 4
    val IMAGE_SIZE_GALLERY = 5

    @JvmStatic
    fun getDownloadImageWidth(imageSize: Int, ctx: Context?): Int {
        var downloadWidth = 0
        val screenWidth = Screen.getWidth(ctx!!)
        val screenHeight = Screen.getHeight(ctx)
        val smallest = min(screenWidth, screenHeight)
        val greatest = max(screenWidth, screenHeight)

        // Widths on a 1080 x 2340 screen: HUB and PRIME give 1080, HUB_CARPETA gives max(540, 780)
        // = 780, PRIME_PREV gives 1080 / 2.5 = 432, and GALLERY gives 1080 * 1.3 = 1404. An
        // unknown code logs and returns 0.
        when (imageSize) {
            IMAGE_SIZE_HUB, IMAGE_SIZE_PRIME    -> downloadWidth = smallest
            IMAGE_SIZE_HUB_CARPETA      -> downloadWidth = max(smallest / 2, greatest / 3)
            IMAGE_SIZE_PRIME_PREV       -> downloadWidth = (smallest / 2.5).toInt()
            IMAGE_SIZE_GALLERY          -> downloadWidth = (smallest * 1.3).toInt()
            else                        -> Log.e(
                TAG, "getDownloadImageWidth(): invalid image size, returning 0"
            )

        }

        return downloadWidth
    }

    /**
     * Returns a new Spannable of message with a background colour on every occurrence of word.
     * Matching is case-sensitive, and occurrences do not overlap because each search resumes after
     * the previous match.
     */
    fun setBackgroundColor(word: String, message: String?, color: Int): Spannable {
        val spannable = SpannableString(message)

        val removebg = spannable.getSpans(0, spannable.length, BackgroundColorSpan::class.java)
        for (span in removebg) {
            spannable.removeSpan(span)
        }

        var start = TextUtils.indexOf(spannable, word)
        while (start >= 0) {
            val spanEnd = start + word.length
            // Any non-zero color value is used. Zero falls back to
            // INT_COLOR_YELLOW.
            spannable.setSpan(
                BackgroundColorSpan(if (color != 0) color else INT_COLOR_YELLOW),
                start,
                spanEnd,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            start = TextUtils.indexOf(spannable, word, start + word.length)
        }
        return spannable
    }

    /**
     * Returns the last entry whose id equals idPortada, or a new default PlecaCineguia when none
     * matches or the list is null.
     */
    @JvmStatic
    fun shouldShowPleca(plecas: MutableList<PlecaCineguia>?, idPortada: Int): PlecaCineguia {
        var cineguia: PlecaCineguia? = PlecaCineguia()
        if (plecas != null)
            for (i in 0 until plecas.size) {
                if (plecas[i].id == idPortada) {
                    cineguia = plecas[i]
                }
            }
        return cineguia!!
    }

    @JvmStatic
    fun getNumCols(ctx: Context?): Int {
        var cols = 2
        // When the real screen width divided by 2.1 exceeds the window width, one column is used:
        // a 2560 px screen in a 1000 px window gives about 1219 > 1000, so 1. Otherwise tablets
        // get 3 columns in landscape and 2 in portrait, and phones get 2 in landscape and 1 in
        // portrait.
        if (Screen.getRealWidth(ctx!!) / 2.1 > Screen.getWidth(ctx))
            cols = 1
        else if (Screen.isLandscape(ctx)) {
            if (Screen.isTablet(ctx)) ++cols
        } else if (!Screen.isTablet(ctx))
            cols = 1
        return cols
    }

    @JvmStatic
    fun sendInfostats(
        context: Context?, iS3Modulo: String?, iS3IdFP: String?,
        iS3FechaPub: String?, isLibre: Boolean, textoBusqueda: String?
    ) {
        // The statistic is skipped when the context or the module is null.
        if (context != null && iS3Modulo != null)
            InfoStats3.sendInfoStat(context, iS3Modulo, iS3IdFP, iS3FechaPub, isLibre, textoBusqueda)
    }


    @JvmStatic
    fun sendInfostats(
        ctx: Context?, iS3Modulo: String?, iS3IdFP: String?, iS3FechaPub: String?
    ) {
        // Marks the content as free and sends no search text.
        sendInfostats(ctx, iS3Modulo, iS3IdFP, iS3FechaPub, true, null)
    }

    /**
     * Maps a share target index to its module code: 0 gives "82", 1 gives "83", 3 and 4 give
     * "188", and any other value gives "76".
     */
    @JvmStatic
    fun getSharedModule(sharedOn: Int): String {
        var share3 = "76"
        when (sharedOn) {
            0    -> share3 = "82"
            1    -> share3 = "83"
            3, 4 -> share3 = "188"
        }

        return share3
    }

    @JvmStatic
    fun isBusquedaOpinion(idSeccion: String?): Boolean {
        // Compares the section id with the configured opinion cover id, ignoring case. It reads
        // dbm directly, so before getDataManager has run the left side is null and only a null
        // idSeccion matches.
        return (dbm?.getConfig(Config.ID_PORTADA_OPINION)).equals(idSeccion, ignoreCase = true)
    }

    fun isBusquedaSociales(idSeccion: String): Boolean {
        var enabled = false

        try {
            val data: String? = dbm?.getConfig(Config.ID_PORTADA_SOCIALES)
            if (Utilities.isNullorEmpty(data)) {
                return false
            }

            // The configured value must be a JSON array of section ids, and the id matches when it
            // equals an element read as a string. An empty value, a value that is not an array, or
            // malformed JSON gives false.
            val json = JSONTokener(data!!).nextValue()
            if (json is JSONArray) {
                for (i in 0..<json.length()) {
                    if (idSeccion == json.optString(i)) {
                        enabled = true
                        break
                    }
                }
            }
        } catch (je: JSONException) {
            Log.e(TAG, "JE isBusquedaEnabled() " + je.message)
        }

        return enabled
    }

    /**
     * Returns false for a null context. Profile "3" always sees ads. For any other profile, the
     * switch that disables all ads hides both levels. Otherwise startup ads show unless startup
     * ads are disabled, in-app ads show, and any other level returns false.
     */
    @JvmStatic
    fun showAdsByUserProfile(context: Context?, levelAds: Int): Boolean {
        if (context == null) return false
        val userProfile = Cierre.getCredentials(context).perfilSuscriptor

        if (userProfile == "3")
            return true

        val ADS_DESACTIVADO = "1" == Utilities.getAdsConfTodosByProfile(context)
        val ADS_ARRANQUE_DESACTIVADO = "1" == Utilities.getAdsConfArranqueByProfile(context)

        Log.d(TAG, "showAdsByUserProfile() DESACTIVA_ADS_TODOS: $ADS_DESACTIVADO DESACTIVA_ADS_ARRANQUE: $ADS_ARRANQUE_DESACTIVADO")

        if (ADS_DESACTIVADO) {
            return false
        } else {
            if (levelAds == ADS_ARRANQUE) {
                if (userProfile != "3")
                {
                    if (!ADS_ARRANQUE_DESACTIVADO)
                        return true
                }
            } else if (levelAds == ADS_APLICACION) {
                if (userProfile == "3")
                {
                    return true
                } else if (!ADS_DESACTIVADO)
                    return true
            }
        }
        return false
    }

    /**
     * Rule based on the stored profile alone: startup ads are hidden only for profile "1", and
     * in-app ads are shown only for profile "3".
     */
    fun showAdsByUserProfile_OLD(context: Context?, levelAds: Int): Boolean {
        val userProfile = Cierre.getPerfilSuscriptorStored(context!!)
        if (levelAds == ADS_ARRANQUE) {
            if (userProfile == "1")
            {
                return false; }
            else {
                return true
            }
        } else if (levelAds == ADS_APLICACION) {
            if (userProfile == "3")
                return true
        }
        return false
    }

    // ==============================     SEND USER DATA ====================================
    @JvmStatic
    fun sendUserData(ctx: Context) {
        // Collects device, account, push and build diagnostics into the mail body, attaches any
        // files found in network_logs, and opens a chooser limited to mail apps.
        val dbm = getDataManager(ctx)
        val sb = StringBuilder()
            .append("• Device Id: " + InfoGR.createDeviceID(ctx) + "\n")
            .append("• GRID: " + GRID.getStoredGRID(ctx) + "\n")
            .append("• Username: " + CierreApp.getCredentials(ctx).userName + "\n")
            .append("• no. Suscriptor: " + CierreApp.getCredentials(ctx).noSubscriptor + "\n")
            .append("• User Type: " + CierreApp.getCredentials(ctx).userTypeDescription + "\n")
            .append("• Perfil suscriptor: " + CierreApp.getCredentials(ctx).perfilSuscriptor + "\n")
            .append("• FCM DeviceToken: " + dbm!!.getConfig(Config.PN_GCM_REG_TOKEN) + "\n")
            .append("• idPushNotification: " + dbm.getConfig(Config.PN_ID_DISP) + "\n")
            .append("• Status navegación: " + CierreApp.getStatusNavegacion() + "\n")
            .append("• IP Address: " + App.getIP() + "\n")
            .append("• IPv4 Addresses: " + App.getiPs(0) + "\n")
            .append("• IPv6 Addresses: " + App.getiPs(1) + "\n")
            .append("• Mac Address: " + App.getMacAddress(ctx) + "\n")
            .append("• OS Platform: Android\n")
            .append("• OS version: " + Build.VERSION.RELEASE + "\n")
            .append("• Model: " + InfoGR.getModel() + "\n")
            .append(
                "• App versionName: " + "4.0"
                        + "\n" + "• App versionCode: " + "181" + "\n"
            )
            .append("• App build: " + BuildConfig.BUILD_TIME + "\n")
            .append("• App build type: " + "release" + "\n")
            .append("• Ext.Storage R?: " + AppStorage.isExternalStorageReadable() + "\n")
            .append("• Ext.Storage W?: " + AppStorage.isExternalStorageWritable() + "\n")
            .append("• GRIDInstallation.id?: " + GRIDInstallation.id(ctx) + "\n")
            .append(
                "• Promo info: " + processPromoUrl(
                    ctx,
                    "?app_id=[app_id]&app_grid=[app_grid]&app_version=[app_version]" +
                            "&app_usuario=[app_usuario]&app_configuro_anuncios=[app_configuro_anuncios]" +
                            "&app_perfil=[app_perfil]"
                ) + "\n"
            )
            .append(
                InfoGR.deviceInformation(
                    ctx.getString(R.string.app_name_gr),
                    "v" + "4.0"
                )
            )

        val sender = Intent(Intent.ACTION_SEND_MULTIPLE)
        // The mailto selector restricts the chooser to apps that handle mail, while the
        // ACTION_SEND_MULTIPLE intent carries the attachments.
        val emailSelector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))

        val networkLogs = File(ctx.filesDir, "network_logs")
        if (networkLogs.isDirectory) {
            // Each log file is exposed through the FileProvider whose authority is the package
            // name plus ".fileprovider", which must match a provider declared by the app.
            // Attachments are added only when the folder has files.
            val fileList : MutableList<Uri> = networkLogs.listFiles()?.mapTo(mutableListOf()) { logFile ->
                    FileProvider.getUriForFile(
                        ctx,
                        ctx.packageName + ".fileprovider",
                        logFile
                    )
                }.orEmpty() as MutableList<Uri>

            if (!isNullorEmptyList(fileList))
                sender.putExtra(Intent.EXTRA_STREAM, ArrayList(fileList))
        }

        sender.putExtra(Intent.EXTRA_EMAIL, arrayOf<String?>(
            dbm.getConfig(
                Config.VAL_CONTACT_EMAIL)))
        sender.putExtra(Intent.EXTRA_SUBJECT, "Contáctanos")
        sender.putExtra(Intent.EXTRA_TEXT, sb.toString())
        // Grants the receiving app read access to the attached content URIs.
        sender.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        sender.selector = emailSelector

        // The chooser starts only if some activity resolves the send intent; otherwise nothing
        // happens and nothing is reported.
        val chooser = Intent.createChooser(sender, "Email:")
        // Check if there ares activity who can handle the action of sending a mail
        if (sender.resolveActivity(ctx.packageManager) != null) {
            ctx.startActivity(chooser)
        }
    }

    /**
     * Negative ids map to fixed names, with -1 giving an empty string. Other ids are looked up
     * through dbm, which must already exist. A section with tipop 1 or more gives its name, 0
     * gives "video", and a negative tipop or an unknown section gives an empty string.
     */
    private fun getSeccionVideoName(idSeccion: Int): String? {
        when (idSeccion) {
            -5 -> return "fotogaleria"
            -4 -> return "loultimo"
            -3 -> return "lomasvisto"
            -2 -> return "video"
            -1 -> return ""
        }
        val seccion: SeccionLite = dbm?.getSeccionLite(idSeccion)
            ?: return ""

        if (seccion.tipop >= 1)
            return seccion.name
        else if (seccion.tipop == 0)
            return "video"
        else
            return ""
    }

    /**
     * Routes an article to the screen for its type; a null article is only logged. Types 3, 2 and
     * 4 open the gallery, video and audio screens, and 1 and 8 open the detail screen. Types 101
     * and 7, and partial articles, may first download the real content and then call open again
     * with it.
     */
    @JvmStatic
    fun open(ctx: Context, a: ArticuloBase?, lstArticulos: List<ArticuloBase>?, idSeccion: Int) {
        if (a == null) {
            Log.e(TAG, "open() article null")
            return
        }

        when (a.tipo) {
            3 -> {
                // When the article allows one, a trial request is made before the gallery opens at
                // index 0. A type 3 item must be a Galeria, or the cast throws.
                if (a.canRequestTrial()) {
                    CloseBehavior.requestTrial(ctx, a.tipo.toString(), a.id.toString(), null)
                }
                var galeria = a as Galeria
                GalleryActivity.open(ctx, galeria, 0, true)
            }
            1, 8 -> {
                // Without a list, only this article is opened. With a list, the list filtered by
                // filterArticles is passed together with the article, and the fifth argument is 1
                // instead of 0 when the caller is MiCarpetaActivity.
                if (Utilities.isNullorEmptyList(lstArticulos))
                    DetailActivity.open(a, idSeccion, ctx)
                else if (lstArticulos != null) {
                    if (ctx is MiCarpetaActivity)
                        DetailActivity.open(
                            ArticuloBase.filterArticles(lstArticulos),
                            a,
                            ctx,
                            idSeccion,
                            1,
                            true
                        )
                    else
                        DetailActivity.open(
                            ArticuloBase.filterArticles(lstArticulos),
                            a,
                            ctx,
                            idSeccion,
                            0,
                            true
                        )
                }
            }
            2 -> {
                if (a.canRequestTrial()) {
                    CloseBehavior.requestTrial(ctx, a.tipo.toString(), a.id.toString(), null)
                }
                val vL = (a as ArticuloVideo).video
                val section = getSeccionVideoName(idSeccion)!!

                MediaActivity.openVideo(ctx, vL, section, a.recommendationId)
            }
            4 -> {
                openAudio(ctx, a)
            }
            // Personalized entries without an idfp are ignored. Ids containing CMS_12 or CMS_203,
            // ignoring case, open straight in the detail screen. Otherwise an already resolved
            // wrapped article is opened, and failing that, the article is fetched by idfp or url.
            101 -> {
                val aCx = a as ArticuloPersonalize
                val infostatsIdfp = aCx.infostatsIdfp ?: return

                if (infostatsIdfp.contains("CMS_12", ignoreCase = true) ||
                    infostatsIdfp.contains("CMS_203", ignoreCase = true)
                ) {
                    if (lstArticulos != null) {
                        DetailActivity.open(
                            ArticuloBase.filterArticles(lstArticulos),
                            a,
                            ctx,
                            idSeccion,
                            0,
                            true
                        )
                    } else {
                        DetailActivity.open(a, idSeccion, ctx)
                    }
                } else {
                    val articulo = aCx.articulo
                    if (articulo != null) {
                        // abrir articulo
                        open(ctx, articulo, lstArticulos, idSeccion)
                    } else {
                        // llamar al WS Articulo/{cxense}
                        val cxIFDP: String =
                            if (infostatsIdfp.contains("CMS_144", ignoreCase = true) ||
                                infostatsIdfp.contains("CMS_100", ignoreCase = true) ||
                                infostatsIdfp.contains("CMS_9", ignoreCase = true)) {
                                infostatsIdfp
                            } else
                                aCx.url ?: ""

                        // The lookup key is the idfp when it names CMS_144, CMS_100 or CMS_9;
                        // otherwise it is the entry's url, or an empty string when there is none.
                        // Both template placeholders are filled without URL encoding.
                        val appId = ctx.getString(R.string.idgrupo)
                        val urlElementCxense = (getDataManager(ctx)!!.getConfig(
                            Config.URL_WS_ARTICULOS
                        ) + "elementocxense/[idApp]?cxense=[idfpOrUrl]")
                            .replace("[idApp]", appId).replace(
                                "[idfpOrUrl]",
                                cxIFDP
                            )
                        val onDR: Downloader.DownloadListener =
                            object : Downloader.DownloadListener {
                                override fun onDownloadReady(
                                    success: Boolean,
                                    downloadData: Map<String, Any?>?
                                ) {
                                    // The result is cached in aCx.articulo so the next open skips
                                    // the download, and a web article takes the personalized
                                    // title, summary and image. A null result ends at the
                                    // null-article check of the recursive call.
                                    val article =
                                        downloadData?.get("article") as ArticuloBase?

                                    aCx.articulo = article
                                    if (article is ArticuloWeb) {
                                        article.titulo = aCx.titulo
                                        article.resumen = aCx.resumen
                                        article.imagenUrl = aCx.imagenUrl

                                    }
                                    open(ctx, article, null, idSeccion)
                                }
                            }

                        JsonDownloader().parser(
                            WsNoticiasParser(
                                ctx
                            )
                        ).async(urlElementCxense, onDR)
                    }
                }
            }
            7 -> {
                var url: String = EMPTY
                val aw = a as ArticuloWeb

                run {
                    url = if (Utilities.isNullorEmpty(aw.clickUrl))
                        EMPTY
                    else aw.clickUrl!!

                    if (url.startsWith("gr://edimpresa")) {
                        val section = Utilities.getQueryString(url, "seccion")
                        MainActivity.getInstance()!!.openEdicionImpresa(true, section)
                        return
                    } else if (url.lowercase().startsWith("gr://navegador")) {
                        WebviewActivity.openWeb(
                            (Utilities.getQueryString(url, "source"))!!,
                            ctx,
                            Utilities.getQueryString(url, "titulo"),
                            true
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://portada")) {
                        MainActivity.getInstance()!!.loadPortadaWithScheme(url)
                        return
                    } else if (url.lowercase().startsWith("gr://radio")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.activities.RadioActivity",
                            "Emisora en Vivo",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://buscador")) {
                        MainActivity.getInstance()!!.openContent(
                            2,
                            "com.tallevel.noticiasplay.fragments.SearchFragment",
                            "Búsquedas",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://alertas")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.activities.PushActivity",
                            "Alertas",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://escuchar")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.playlists.PlaylistActivity",
                            "Escuchar Notas",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://fototienda")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.activities.FototiendaActivity",
                            "Fototienda",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://configurar")) {
                        val id = Utilities.getQueryString(url, "id")
                        // Only id=publicidad opens the advertising settings; any other or missing
                        // id opens the general settings.
                        if (id != "" && id == "publicidad") {
                            MainActivity.getInstance()!!.openContent(
                                1,
                                "com.tallevel.noticiasplay.activities.PublicidadActivity",
                                "Configuración Publicidad",
                                null
                            )
                            return
                        }
                        // en cualquier otro caso se abre la configuración basica
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.activities.SettingsActivity",
                            "Configuración",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://micarpeta")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.activities.MiCarpetaActivity",
                            "Favoritos",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://ayuda")) {
                        MainActivity.getInstance()!!.openContent(
                            8,
                            "com.tallevel.noticiasplay.activities.SettingsActivity",
                            "Ayuda",
                            null
                        )
                        return
                    } else if (url.lowercase().startsWith("gr://playlist")) {
                        MainActivity.getInstance()!!.openContent(
                            1,
                            "com.tallevel.noticiasplay.playlists.PlaylistActivity",
                            "PLaylist",
                            null
                        )
                        return
                    }

                    // The service base comes from configuration, falling back to the ligaUniversal
                    // resource. It is followed by the app id and the original link as the url
                    // parameter, without encoding.
                    if (url.lowercase().startsWith("http")) {
                        var urlWS =
                            getDataManager(ctx)!!.getConfig(Config.URL_WS_LIGA_UNIVERSAL)
                        if (Utilities.isNullorEmpty(urlWS)) urlWS =
                            ctx.getString(R.string.ligaUniversal)

                        urlWS += (ctx.getString(R.string.idgrupo)
                                + "?url=" + aw.clickUrl)

                        val onDR: Downloader.DownloadListener =
                            object : Downloader.DownloadListener {
                                override fun onDownloadReady(
                                    success: Boolean,
                                    downloadData: Map<String, Any?>?
                                ) {
                                    // An empty result map means the link is not an app article, so
                                    // it opens in the web view with the session parameters added.
                                    // A non-empty or null map takes the other branch, which opens
                                    // the "article" value in the detail screen when one is
                                    // present.
                                    if (downloadData != null && downloadData.isEmpty()) {
                                        if (aw.canRequestTrial()) {
                                            CloseBehavior.requestTrial(ctx, aw.tipo.toString(), aw.id.toString(), null)
                                        }

                                        val isRegistered = CloseBehavior.isRegistered(ctx)
                                        val isSubscriptor = isRegistered && aw.isLibreReg
                                        // el articulo es libre si es libre registro, libre o el status de navegación es "1"
                                        val isArticleFree = isSubscriptor || aw.isLibre ||
                                                CierreApp.getStatusNavegacion() == "1"

                                        val newURL = addUrlParams(ctx, aw.clickUrl)
                                        WebviewActivity.openWeb(
                                            newURL,
                                            ctx,
                                            aw.titulo,
                                            isArticleFree
                                        )
                                    } else {
                                        val fromStorage =
                                            downloadData?.get("article") as ArticuloBase?

                                        if (fromStorage != null) {
                                            DetailActivity.open(fromStorage, 0, ctx)
                                        } else
                                            Log.e(TAG, "ArticloBase is null")
                                    }
                                }
                            }

                        JsonDownloader().parser(
                            WsNoticiasParser(
                                ctx
                            )
                        ).async(urlWS, onDR)
                    }
                }
            }
            else -> {
                // Any other type is handled only as an ArticuloParcial with a non-empty
                // urlArticulo; everything else returns silently. URLs containing "articulo" or
                // "ligauniversal" open directly in the detail screen. The rest are downloaded,
                // cached in aP.articulo and opened, and also added to favourites when aP.save is
                // set.
                val aP = a as? ArticuloParcial ?: return
                if (Utilities.isNullorEmpty(aP.urlArticulo))
                    return
                val url: String = aP.urlArticulo!!

                Log.i(TAG, "open() [PersonalizeApi]|[Cxense] opening:$url")

                if (url.contains("articulo") ||
                    url.contains("ligauniversal")
                ) {
                    //si contiene la palabra "articulo" se abre con detail
                    DetailActivity.open(a, idSeccion, ctx)
                } else {
                    val onDR: Downloader.DownloadListener =
                        object : Downloader.DownloadListener {
                            override fun onDownloadReady(
                                success: Boolean,
                                downloadData: Map<String, Any?>?
                            ) {
                                val art = downloadData?.get("article") as ArticuloBase?

                                if (art != null) {
                                    aP.articulo = art
                                    open(ctx, art, null, idSeccion)
                                    // save article in favoritos
                                    if (aP.save)
                                        getDataManager(ctx).addToFavoritos(ctx, art)
                                }
                            }
                        }

                    JsonDownloader().parser(
                        WsNoticiasParser(ctx)
                    ).async(url, onDR)
                }
            }
        }

    }


    /**
     * Maps an idfp to an article type by case-sensitive substring, checked in this order: CMS_12
     * gives 1, CMS_100 gives 2, CMS_9 gives 3, CMS_203 gives 8. Anything else, or an empty value,
     * gives -1. Because matching is by substring, "CMS_123" also gives 1.
     */
    fun getTypeByIdfp(idfp: String): Int {
        var type = -1

        if (!Utilities.isNullorEmpty(idfp)) {
            if (idfp.contains("CMS_12")) {
                type = 1
            } else if (idfp.contains("CMS_100")) {
                type = 2
            } else if (idfp.contains("CMS_9")) {
                type = 3
            } else if (idfp.contains("CMS_203")) {
                type = 8
            }
        }

        return type
    }

    /**
     * Checks keywords in order: "videolocal" gives 2, "fotogaleria" gives 3, "editorial" gives 8.
     * Any other text gives 1, and so does an empty value, after it is logged.
     */
    fun getTypeByTipowss(tipowss: String): Int {
        var type = 1

        if (!Utilities.isNullorEmpty(tipowss)) {
            if (tipowss.contains("videolocal")) {
                type = 2
            } else if (tipowss.contains("fotogaleria")) {
                type = 3
            } else if (tipowss.contains("editorial")) {
                type = 8
            }
        } else {
            Log.e(TAG, "getTypeByTipowss() invalid tipowss: $tipowss")
        }

        return type
    }


    //region deeplinking

    val DEEPLINK = 0

    /**
     * Besides 1, 2 and 3, buildArticleUrl accepts DEEPLINK (0) for a link resolved by the
     * universal-link service and DEEPLINK_APPNAME (-1) for a path appended to the article service.
     */
    val DEEPLINK_APPNAME = -1

    fun buildArticleUrl(ctx: Context, pnTypeArt: Int, pnIdArt: String, urlDeepLink: String): String? {
        var url: String? = null

        val dataManager = getDataManager(ctx)
        val urlWS = dataManager.getConfig(Config.URL_WS_ARTICULOS)
        var urlWSLiga = dataManager.getConfig(Config.URL_WS_LIGA_UNIVERSAL)
        
        // When the article service URL is not configured, null is returned, even for deep links.
        // Types 1, 2 and 3 build service + articulo, videolocal or fotogaleria + "/" + id + "/" +
        // app id, so service W/, type 1 and id 55 give W/articulo/55/ followed by the app id.
        // Unsupported types are logged and return null.
        if (urlWS != null) {
            if (pnTypeArt == 1) {
                url = (urlWS + "articulo/" + pnIdArt + "/"
                        + ctx.getString(R.string.idgrupo))
            } else if (pnTypeArt == 2) {//video
                url = (urlWS + "videolocal/" + pnIdArt + "/"
                        + ctx.getString(R.string.idgrupo))
            } else if (pnTypeArt == 3) {//fotogaleria
                url = (urlWS + "fotogaleria/" + pnIdArt + "/"
                        + ctx.getString(R.string.idgrupo))
            } else if (pnTypeArt == DEEPLINK) {
                // A link containing "https" is passed as is; any other link is treated as a path
                // and prefixed with the website. The universal-link base falls back to the
                // ligaUniversal resource when it is not set.
                if (urlDeepLink.contains("https")) {
                    if (Utilities.isNullorEmpty(urlWSLiga))
                        urlWSLiga = ctx.getString(R.string.ligaUniversal)

                    url = (urlWSLiga + ctx.getString(R.string.idgrupo)
                            + "?url=" + urlDeepLink)
                } else {
                    if (Utilities.isNullorEmpty(urlWSLiga))
                        urlWSLiga = ctx.getString(R.string.ligaUniversal)

                    url = (urlWSLiga + ctx.getString(R.string.idgrupo)
                            + "?url=" + getWebSite(ctx) + urlDeepLink)
                }
            } else if (pnTypeArt == DEEPLINK_APPNAME) {
                url = (urlWS + urlDeepLink + "/"
                        + ctx.getString(R.string.idgrupo))
            } else {
                Log.e(TAG, "IntentPN. typeArt: $pnTypeArt not supported by WS")
            }
        }
        Log.i(TAG, "buildArticleUrl() url:$url")
        return url
    }
    //endregion

    //region comunes
    fun getCircleBitmap(bitmap: Bitmap): Bitmap? {
        // Crops the centred square of the bitmap and returns it masked to a circle on a
        // transparent background, or null if an exception occurs before the output exists. For a
        // 200 x 100 bitmap, the crop is (50, 0, 150, 100) and the radius is 50.
        var retVal: Bitmap?=null
        try {

            var refWidth = bitmap.width
            var refHeight = bitmap.height
            var bounding: Rect?
            var dst: Rect?
            var radius: Float

            if (refWidth > refHeight) {
                refWidth = refHeight
                retVal =
                    Bitmap.createBitmap(refWidth, refHeight, Bitmap.Config.ARGB_8888)

                val x = (bitmap.width - refHeight) / 2
                bounding = Rect(x, 0, x + refHeight, refHeight)
                dst = Rect(0, 0, refHeight, refHeight)
                radius = (refHeight / 2).toFloat()
            }
            else {
                refHeight = refWidth
                retVal =
                    Bitmap.createBitmap(refWidth, refHeight, Bitmap.Config.ARGB_8888)
                val y = (bitmap.height - refWidth) / 2
                bounding = Rect(0, y, refWidth, y + refHeight)
                dst = Rect(0, 0, refWidth, refHeight)
                radius = (refWidth / 2).toFloat()
            }
            val canvas = Canvas(retVal!!)
            val paint = Paint()

            paint.isAntiAlias = true
            canvas.drawARGB(0, 0, 0, 0)

            // The circle drawn here acts only as the mask: SRC_IN keeps the bitmap's pixels inside
            // the circle and leaves the rest transparent.
            paint.color = -12434878 // gris
            canvas.drawCircle(radius, radius, radius, paint)

            paint.setXfermode(PorterDuffXfermode(PorterDuff.Mode.SRC_IN))
            canvas.drawBitmap(bitmap, bounding, dst, paint)

            // The source bitmap is recycled, so callers must not use it after this call.
            bitmap.recycle()
        } catch (e: Exception) {
            Log.e(TAG, "getCircleBitmapScaled() " + e.message)
        }

        return retVal
    }

    fun getWebSite(ctx: Context): String {
        return ctx.getString(R.string.website)
    }

    //endregion

    // region wrapper

    // Constantes
    val WRAPPER_FILE_NAME = "wrapper.html"
    /**
     * Number of characters read per pass from the wrapper file.
     */
    val BUFFER_SIZE = 512

    /**
     * Reads filesDir/html/wrapper.html and replaces every [placeholder] with script. A missing or
     * empty file, or a null script, gives an empty string.
     */
    @JvmStatic
    fun getWrapperHtmlCode(ctx: Context, script: String?): String {
        try {
            val sb = StringBuilder()
            val fReader =
                FileReader(File("${ctx.filesDir}" + "/" + "html", WRAPPER_FILE_NAME))
            val buff = CharArray(BUFFER_SIZE)
            var n: Int

            fReader.use { while ((it.read(buff).also { r -> n = r }) >= 0) sb.append(buff, 0, n) }

            if (!Utilities.isNullorEmpty(sb.toString())) {
                return sb.toString().replace("[placeholder]", script!!)
            } else return EMPTY
        } catch (e: Exception) {
            Log.e(TAG, "Error insertando script en wrapper.html " + e.message)
        }
        return EMPTY
    }

    /**
     * Downloads the wrapper include file from the configured URL into filesDir/html, creating that
     * folder if needed; errors are only logged.
     */
    fun downloadWrapperFile(context: Context) {
        try {
            val urlArchivoWrapper =
                getDataManager(context).getConfig(Config.URL_WRAPPER_INCLUDES)
            if (!Utilities.isNullorEmpty(urlArchivoWrapper)) {
                // Crear carpeta si no existe
                val nuevaCarpeta =  File("${context.filesDir}" + "/" + "html")
                if (!nuevaCarpeta.exists())
                    nuevaCarpeta.mkdir()
                val archivoWrapper = File(nuevaCarpeta, WRAPPER_FILE_NAME)

                // Opening this stream truncates any existing wrapper file before the download
                // starts.
                val wrapperFileOutputStream = FileOutputStream(archivoWrapper)
                Net.downloadFile(
                    wrapperFileOutputStream,
                    getDataManager(context).getConfig(Config.URL_WRAPPER_INCLUDES)
                )
            } else
                Log.e(TAG, "URL_WRAPPER_INCLUDES is null or empty")
        } catch (e: Exception) {
            Log.e(TAG, "No se pudo descargar el archivo html para los includes " + e.message)
        }
    }

    /**
     * Removes the wrapper file when it is present; the outcome is only logged.
     */
    fun deleteWrapperFile(context: Context) {
        try {
            val archivoAborrar = File("${context.filesDir}" + "/" + "html" +  "/" + WRAPPER_FILE_NAME)
            if (archivoAborrar.exists()) {
                Log.i(TAG, "Was" + WRAPPER_FILE_NAME + " deleted? " + archivoAborrar.delete())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception deleting " + WRAPPER_FILE_NAME + " File " + e.message)
        }
    }
    // endregion

    //region Limite audio
    fun enableAudioByTextLength(articulo: ArticuloBase, mincharacters: Int): Boolean {
        // Audio is enabled only when the text is longer than mincharacters: with 300, a
        // 300-character text gives false and 301 characters give true. Full and opinion articles
        // use their body, and a personalized entry uses its wrapped article's body when that is an
        // Articulo. Any other type fails the opinion cast, which is caught, and gives false.
        var flag = false
        try {
            var texto = ""

            if (articulo is Articulo) {
                texto = articulo.texto ?: ""
            } else if (articulo is ArticuloPersonalize) {
                val artPersonalize = articulo.articulo
                val wrappedArticulo = artPersonalize as? Articulo
                if (wrappedArticulo != null) {
                    texto = wrappedArticulo.texto ?: ""
                }
            } else {
                texto = (articulo as ArticuloOpinion).texto ?: ""
            }

            Log.d(TAG, "habilitaAudio: " + articulo.titulo + " : " + texto.length)
            if (texto.length > mincharacters) {
                flag = true
            }
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "enableAudioByChars(ArticuloBase) : " + e.message)
        }
        return flag
    }

    /**
     * Audio items are measured by their summary, with the same strict comparison.
     */
    fun enableAudioByTextLength(articulo: ArticuloAudio, mincharacters: Int): Boolean {
        var flag = false
        try {
            val texto = articulo.resumen ?: ""
            Log.d(TAG, "habilitaAudio: " + articulo.titulo + " : " + texto.length)

            if (texto.length > mincharacters) {
                flag = true
            }
        } catch (e: java.lang.Exception) {
            Log.d(TAG, "enableAudioByTextLength(Audio) : " + e.message)
        }
        return flag
    }

    //endregion Limite audio

    fun addUrlParams(ctx: Context?, url: String?): String {
        // Appends the session parameters from CierreApp. When the url already has a query, every
        // "?" in the parameters becomes "&": url a?x=1 with ?p=2 gives a?x=1&p=2. A null url or
        // context throws.
        val params: String = CierreApp.getWebViewParams(ctx!!, true)
        @Suppress("NAME_SHADOWING") var url = url!!
        if (!url.contains("?")) {
            url += params
        } else {
            // si la url ya trae parámetros se concatenan con &
            url += params.replace("?", "&")
        }
        return url
    }

    /**
     * Starts RadioActivity, looked up by class name, with the audio's title, summary, image and
     * stream URL. The article must be an ArticuloAudio, or the cast throws.
     */
    fun openAudio(ctx: Context?, a: ArticuloBase) {
        val radioIntent =  Intent(ctx, Class.forName("com.tallevel.noticiasplay.activities.RadioActivity"))

        radioIntent.putExtra("titleText", (a as ArticuloAudio).titulo)
        radioIntent.putExtra("mainText", a.resumen)
        radioIntent.putExtra("imagenUrl", a.imagenUrl)
        radioIntent.putExtra("streamUrl", a.mp3Url)
        radioIntent.putExtra("audio_index", 0)

        ctx?.startActivity(radioIntent)
    }

    /**
     * Suspends until a single request to the access file finishes. A failed call resumes with
     * false; otherwise it resumes with whether the status was successful. Unlike AccessCallback,
     * no header is read.
     */
    suspend fun hasAccess(): Boolean =
        suspendCoroutine { continuation ->
            val request = Request.Builder()
                .url("https://www.noticias.example/nacional/acceso.txt")
                .build()

            HttpClient().client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resume(false)
                }

                override fun onResponse(call: Call, response: Response) {
                    // use closes the response after resuming.
                    response.use { continuation.resume(it.isSuccessful) }
                }
            })
        }

    private val vault: MutableMap<String, Any?> = HashMap()
    // vault ids
    const val FEEDSEIDIR = "feedEI"
    private const val RANDOM = "(random)"
}
