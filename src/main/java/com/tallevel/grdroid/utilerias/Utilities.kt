package com.tallevel.grdroid.utilerias

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.text.Spanned
import android.view.Gravity
import android.widget.ImageView
import android.widget.Toast
import androidx.core.text.HtmlCompat
import coil.load
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import java.security.MessageDigest
import java.text.Normalizer
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** General helpers of the library. */
object Utilities {
    private const val TAG = "Utilities"
    private const val ADS_TODOS = "adsConfTodos_"
    private const val ADS_ARRANQUE = "adsConfArranque_"

    @JvmField
    val LOCALE_MX: Locale = Locale("es", "MX")

    @JvmStatic
    fun isNullorEmpty(s: String?): Boolean = s == null || s.trim().isEmpty()

    @JvmStatic
    fun isNullorEmptyList(list: Collection<*>?): Boolean = list == null || list.isEmpty()

    /** Whole number (optional minus sign), so toInt()/toLong() can follow. */
    fun isNumeric(s: String?): Boolean = s != null && s.trim().matches(Regex("-?\\d+"))

    @JvmStatic
    fun coarseInt(s: String?, defValue: Int): Int = s?.trim()?.toIntOrNull() ?: defValue

    fun coarseLong(s: String?, defValue: Int): Long = s?.trim()?.toLongOrNull() ?: defValue.toLong()

    /** A toast; posicion 1 centres it, 2 puts it at the bottom. */
    @JvmStatic
    fun showCustomToast(msg: String?, duracion: Int, posicion: Int, ctx: Context?) {
        if (ctx == null || msg == null) return
        val toast = Toast.makeText(ctx, msg, if (duracion == Toast.LENGTH_LONG) Toast.LENGTH_LONG else Toast.LENGTH_SHORT)
        if (posicion == 1) toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    fun fromHtml(html: String?): Spanned = HtmlCompat.fromHtml(html ?: "", HtmlCompat.FROM_HTML_MODE_LEGACY)

    fun md5(s: String): String =
        MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Re-formats a date from formatoEntrada to formatoSalida; null when it can't be read. With
     * local false the date is read as UTC and written in the device's zone.
     */
    @JvmStatic
    @JvmOverloads
    fun dateFormatter(formatoEntrada: String, formatoSalida: String, fecha: String?, local: Boolean = true): String? {
        if (fecha == null) return null
        return try {
            val entrada = SimpleDateFormat(formatoEntrada, LOCALE_MX)
            if (!local) entrada.timeZone = TimeZone.getTimeZone("UTC")
            SimpleDateFormat(formatoSalida, LOCALE_MX).format(entrada.parse(fecha)!!)
        } catch (e: ParseException) {
            Log.w(TAG, "dateFormatter(): " + e.message)
            null
        }
    }

    /** Without accents or other diacritics: "Política" gives "Politica". */
    fun normalizeString(s: String?): String =
        Normalizer.normalize(s ?: "", Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    fun asUpperCaseFirstChar(s: String): String = s.replaceFirstChar { it.titlecase(LOCALE_MX) }

    /** The decoded value of key in the url's query, or null. */
    fun getQueryString(url: String?, key: String): String? =
        if (url == null) null else Uri.parse(url).getQueryParameter(key)

    /** Everything after "key=" (a url given last keeps its own query), or null. */
    fun getParamsFromQueryString(s: String?, key: String): String? {
        val i = s?.indexOf("$key=") ?: -1
        return if (i < 0) null else s!!.substring(i + key.length + 1)
    }

    /** Appends idapp, grid and version to url. */
    fun addUrlParams(ctx: Context, url: String): String =
        url + (if (url.contains("?")) "&" else "?") + "idapp=" + GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP) +
                "&grid=" + GRID.getStoredGRID(ctx) + "&version=" + GRPreferences.getAppVersion(ctx)

    /**
     * The image through the configured transformer: transformer?img=url&maxheight=h&maxwidth=w,
     * plus &blur=1 for image type "3". Without a transformer, the url itself.
     */
    fun getTransformedURL(ctx: Context, url: String?, it: String?, ancho: Int, alto: Int): String {
        val transformer = GRPreferences.getString(ctx, GRPreferences.KEY_TRANSFORMER)
        if (isNullorEmpty(transformer)) return url ?: ""
        return transformer + "?img=" + Uri.encode(url) + (if (alto > 0) "&maxheight=$alto" else "") +
                (if (ancho > 0) "&maxwidth=$ancho" else "") + (if ("3" == it) "&blur=1" else "")
    }

    fun loadImage(iv: ImageView, url: String?, it: String?, ancho: Int, alto: Int, crossfade: Boolean) {
        iv.load(getTransformedURL(iv.context, url, it, ancho, alto)) { crossfade(crossfade) }
    }

    /** The user id for analytics: the profile id when there is one, else the GRID. */
    fun getReffpUser(ctx: Context?): String =
        if (ctx == null) "" else GRPreferences.getProfileData(ctx, "idProfile").ifEmpty { GRID.getStoredGRID(ctx) }

    /** "1" when the current profile turned all ads off, else "0". */
    fun getAdsConfTodosByProfile(ctx: Context): String = adsConf(ctx, ADS_TODOS)

    /** "1" when the current profile turned start-up ads off, else "0". */
    fun getAdsConfArranqueByProfile(ctx: Context): String = adsConf(ctx, ADS_ARRANQUE)

    fun setAdsConfTodosByProfile(ctx: Context, valor: String) {
        GRPreferences.setProfileData(ctx, ADS_TODOS + GRPreferences.getProfileData(ctx, "idProfile"), valor)
    }

    fun setAdsConfArranqueByProfile(ctx: Context, valor: String) {
        GRPreferences.setProfileData(ctx, ADS_ARRANQUE + GRPreferences.getProfileData(ctx, "idProfile"), valor)
    }

    private fun adsConf(ctx: Context, clave: String): String =
        if ("1" == GRPreferences.getProfileData(ctx, clave + GRPreferences.getProfileData(ctx, "idProfile"))) "1" else "0"

    fun isActivityAlive(act: Activity?): Boolean = act != null && !act.isFinishing && !act.isDestroyed

    fun isPackageInstalled(pkg: String, ctx: Context): Boolean = try {
        ctx.packageManager.getPackageInfo(pkg, 0)
        true
    } catch (e: Exception) {
        false
    }

    /**
     * True when at least segundos seconds went by since the last true answer for key (always the
     * first time); a true answer restarts the count.
     */
    fun timeElapsed(ctx: Context, key: String, segundos: Int): Boolean {
        val prefs = ctx.getSharedPreferences("GRTimeElapsed", Context.MODE_PRIVATE)
        val ahora = System.currentTimeMillis()
        if (ahora - prefs.getLong(key, 0L) < segundos * 1000L) return false
        prefs.edit().putLong(key, ahora).apply()
        return true
    }
}
