/*
 * Sends one statistics hit per InfoStats instance as an HTTP GET. Its query string carries the
 * content ids, title and page link given at construction, plus stored device ids. The constructor
 * resolves the user and rewrites the link. execHttpGet then assembles the parameters and a
 * User-Agent header and hands both to SimpleRequest.get against the base url from
 * InfoStatsVariables. sendInfoStat is the outside entry point; it runs InfoStatsSendBlock on the
 * IO dispatcher and returns at once.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import android.os.Build
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.SimpleRequest
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class InfoStats internal constructor(ctx: Context
                , private var grcuser: String
                , private val grcidcom: String
                , private val grcidgrupo: String
                , private val grcidelem: String
                , private val grcidcat: String
                , private val grcidsubc: String, url: String
                , private val grctit: String) {
    private val grcidfte: String = "1"
    private val grcidtcon: String = "2"
    private val uRLdata: String

    init {
        // Every ".html" or ".htm" in the url is replaced, e.g. "nota.htm" becomes "nota.xml".
        this.uRLdata = url.replace(".html",".xml").replace(".htm",".xml")
        // The grcuser passed in is always replaced. The stored infostats user wins; otherwise the
        // account name is used when both an app token and an account name exist; otherwise the
        // stored Uid1.
        val user = Cierre.getCredentials(ctx).usuarioInfostats
        if (Utilities.isNullorEmpty(user))
        {
            val cuentaCierre = Cierre.getNombreCuenta()
            grcuser = if ( Utilities.isNullorEmpty(Cierre.getTokenApp()) || Utilities.isNullorEmpty(cuentaCierre) ) {
                GRPreferences.getUid1(ctx)
            } else {
                cuentaCierre
            }
        }
        else {
            grcuser = user
        }
    }

    internal fun execHttpGet(context: Context) {
        try {
            val appName = GRPreferences.getAppName(context)
            val versionNum = GRPreferences.getAppVersion(context)
            val device = Build.DEVICE
            val product = Build.PRODUCT
            val model = Build.MODEL
            val release = Build.VERSION.RELEASE
            val grid = GRID.getStoredGRID(context);
            // Only the link and title go through encodeValue; the other values are inserted as
            // they are, and several fields are sent as the literal text null.
            val params = "?grcuser=$grcuser&grcsesion=null" + "&grcidcom=$grcidcom&grcfrom=null&grcfecha=null" + "&grcidfte=$grcidfte&grcidgrupo=$grcidgrupo&grcidelem=$grcidelem" + "&grcidcat=$grcidcat&grcidsubc=$grcidsubc&grcidtcon=$grcidtcon" + "&grcliga=${encodeValue(uRLdata)}&grctit=${encodeValue(grctit)}" + "&grcautornota=null&grcjver=null"

            val id1 = GRPreferences.getUid1(context)
            val id2 = GRPreferences.getUid2(context)
            var sdata: String = params + "&grcDisp1=$id1&grcDisp2=$id2&grcDisp3=$grid"

            // Replaces spaces left in the unencoded values, e.g. a user "a b" becomes "a%20b"; the
            // encoded link and title contain none by then.
            sdata = encodeSpaces(sdata)
            val tablet = if (Screen.isTablet(context)) "1" else "0"

            // Solo la parte posterior al nombre de la app reemplaza espacios por '+'
            val userAgent = appName + "$SEP$versionNum$SEP$device$COMMA$product$COMMA$model$COMMA${Screen.getResolucion(context)}$COMMA$tablet/Android/$release".replace(" ", "+")

            // The whole agent is form-encoded again. Spaces in appName become '+', and the '+'
            // and '/' produced above become "%2B" and "%2F".
            val headers = Net.buildContentValues("User-Agent", URLEncoder.encode(userAgent,"utf-8") )

            // sdata begins with '?', so it is appended directly to the base url as its query
            // string.
            val logstr = InfoStatsVariables.getUrlInfoStats(context) + sdata
            SimpleRequest.get(logstr, headers)
        } catch (ex: Exception) {
            Log.e(TAG, "execHttpGet(): " + ex.message)
        }

    }

    /** Encodes only the spaces, as %20. */
    private fun encodeSpaces(data: String): String {
        return data.replace(SPACE, HEX_SPACE)
    }

    /**
     * URLEncoder turns spaces into '+', which is then changed to %20; a literal plus is already
     * %2B, so "a b+c" becomes "a%20b%2Bc".
     */
    private fun encodeValue(value: String): String {
        return URLEncoder.encode(value, "utf-8").replace("+", HEX_SPACE)
    }

    companion object {
        private val TAG = "InfoStats"
        private val SPACE = " "
        private val HEX_SPACE = "%20"
        private val SEP = "/"
        private val COMMA = ","

        fun sendInfoStat(
                context: Context,
                descripcion: String,
                categoria: String,
                subCategoria: String,
                url: String
        ) {
            // Each call makes a new scope that nothing cancels; the block receives descripcion
            // last, after url, unlike this method's parameter order.
            CoroutineScope(Dispatchers.IO).launch(
                    block = InfoStatsSendBlock(context, categoria, subCategoria, url, descripcion)
            )
        }
    }
}
