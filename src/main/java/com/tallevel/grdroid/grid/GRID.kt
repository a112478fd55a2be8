package com.tallevel.grdroid.grid

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.util.Xml
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities

/**
 * The device's GRID: an id handed out by the GRID web service (the config's path_grid, else
 * R.string.url_wsgrid). The request is a form POST with idApp, version, idPlaza, udid1, uniqueID,
 * grid (the stored one, or empty), plataforma and modelo; the reply is XML whose <grid> element
 * holds the id.
 */
object GRID {
    private const val TAG = "GRID"

    fun getStoredGRID(ctx: Context): String = GRIDPreferences.getGRID(ctx, 0)

    /**
     * Asks the service for the GRID (confirming the stored one) and stores what it answers, trying
     * up to the configured retries. Blocking: call it off the main thread. True when a GRID is
     * stored afterwards.
     */
    fun authGetSyncGRID(ctx: Context): Boolean {
        val prefs = GRIDPreferences.prefs(ctx)
        var url = prefs.getString(GRIDPreferences.KEY_URL_GRID, null)
        if (Utilities.isNullorEmpty(url)) url = ctx.getString(R.string.url_wsgrid)
        val intentos = Utilities.coarseInt(prefs.getString(GRIDPreferences.KEY_RETRY_GRID, null), 1).coerceAtLeast(1)
        val params = Net.buildContentValues(
            "idApp", GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            "version", GRPreferences.getAppVersion(ctx),
            "idPlaza", GRPreferences.getString(ctx, GRPreferences.KEY_ID_PLAZA),
            "udid1", InfoGR.createDeviceID(ctx),
            "uniqueID", GRIDInstallation.id(ctx),
            "grid", getStoredGRID(ctx),
            "plataforma", "Android",
            "modelo", Build.MODEL
        )
        for (i in 1..intentos) {
            val respuesta = ContentValues()
            Net.downloadSyncXML(url, Xml.Encoding.UTF_8, BasicContentHandler(respuesta), params, InfoGR.getUserAgent(ctx))
            val grid = respuesta.getAsString("grid")
            if (!Utilities.isNullorEmpty(grid)) {
                GRIDPreferences.setGRID(ctx, 0, grid)
                return true
            }
            Log.w(TAG, "authGetSyncGRID(): sin GRID, intento $i de $intentos")
        }
        return !Utilities.isNullorEmpty(getStoredGRID(ctx))
    }
}
