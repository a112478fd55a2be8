package com.tallevel.grdroid

import android.content.Context
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.infostats.InfoStatsVariables
import com.tallevel.grdroid.preferences.GRPreferences

/** Set-up of the library by the app. */
object GRDroid {

    /** The app's identity, used by the library's requests (GRID, analytics, user agent). */
    fun libreriaCompleta(ctx: Context, idGrupo: String, version: String, appName: String, idPlaza: String,
                         grcidcom: String, grcidelem: String) {
        GRPreferences.setString(ctx, GRPreferences.KEY_ID_APP, idGrupo)
        GRPreferences.setString(ctx, GRPreferences.KEY_APP_VERSION, version)
        GRPreferences.setString(ctx, GRPreferences.KEY_APP_NAME, appName)
        GRPreferences.setString(ctx, GRPreferences.KEY_ID_PLAZA, idPlaza)
        GRPreferences.setString(ctx, GRPreferences.KEY_GRCIDCOM, grcidcom)
        GRPreferences.setString(ctx, GRPreferences.KEY_GRCIDELEM, grcidelem)
    }

    /** Keeps the config's GRID service, analytics, image transformer and paywall (Cierre) settings. */
    fun setConfigParams(ctx: Context, params: ConfigParams) {
        GRIDPreferences.prefs(ctx).edit()
            .putString(GRIDPreferences.KEY_URL_GRID, params.urlGrid)
            .putString(GRIDPreferences.KEY_RETRY_GRID, params.retryGrid)
            .apply()
        InfoStatsVariables.setUrlInfoStats3(ctx, params.urlInfostats3)
        GRPreferences.setTransformerUrl(ctx, params.urlTransformer)
        Cierre.setConfigParams(ctx, params)
    }
}
