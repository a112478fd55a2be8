/*
 * Builds the hit URL on the calling thread and sends it from an IO coroutine with the app's
 * User-Agent. It reads the base URL from InfoStatsVariables, the GRID from GRID.getStoredGRID, and
 * the app id, version and user from the preferences. Nothing is sent without a context, URL or
 * module, and send failures are only logged.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Analytics hits: a GET to InfoStatsVariables' URL with is3idmod, is3idfp, is3fechapub, libre
 * (1/0), grid, idapp, version and usuario, then the extra "grcdN=valor&..." pairs, all encoded.
 */
object InfoStats3 {
    private const val TAG = "InfoStats3"

    /** A hit with no publication date or extra data, for free content. */
    fun sendInfoStat(ctx: Context?, modulo: String?, idfp: String?) = sendInfoStat(ctx, modulo, idfp, null, true, null)

    fun sendInfoStat(ctx: Context?, modulo: String?, idfp: String?, fechaPub: String?, libre: Boolean, extra: String?) {
        if (ctx == null) return
        val url = InfoStatsVariables.getUrlInfoStats(ctx)
        if (Utilities.isNullorEmpty(url) || modulo == null) {
            Log.w(TAG, "sendInfoStat(): sin url o módulo")
            return
        }
        val params = linkedMapOf(
            "is3idmod" to modulo, "is3idfp" to idfp, "is3fechapub" to fechaPub, "libre" to if (libre) "1" else "0",
            "grid" to GRID.getStoredGRID(ctx), "idapp" to GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            "version" to GRPreferences.getAppVersion(ctx), "usuario" to Utilities.getReffpUser(ctx)
        )
        // For example, the extra "grcd1=a&grcd2" adds grcd1=a and grcd2 with an empty value. A key
        // that repeats a fixed one replaces its value and keeps the key's original place in the
        // map.
        extra?.split("&")?.filter { it.isNotEmpty() }?.forEach { params[it.substringBefore("=")] = it.substringAfter("=", "") }
        // Uses & when the URL already has a query. Keys go out as given, values are URL-encoded,
        // and null values become empty.
        val hit = url + (if (url.contains("?")) "&" else "?") +
                params.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value ?: "", "UTF-8") }
        val ua = InfoGR.getUserAgent(ctx)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                SimpleRequest.get(hit, android.content.ContentValues().apply { put("User-Agent", ua) })
            } catch (e: Exception) {
                Log.e(TAG, "sendInfoStat(): " + e.message)
            }
        }
    }
}
