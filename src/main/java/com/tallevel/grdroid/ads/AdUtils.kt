package com.tallevel.grdroid.ads

import android.content.Context
import android.net.Uri
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities

object AdUtils {

    /**
     * La url del catalogo Nexus con la plaza, el checksum del catalogo que ya se tiene ("" si
     * ninguno), la app, la version y la plataforma; "" sin url.
     */
    @JvmStatic
    fun processNexusCatalogUrl(url: String?, plaza: String, checksum: String, idApp: String, version: String, ctx: Context): String {
        if (Utilities.isNullorEmpty(url)) return ""
        return Uri.parse(url).buildUpon()
            .appendQueryParameter("plaza", plaza)
            .appendQueryParameter("checksum", checksum)
            .appendQueryParameter("idapp", idApp)
            .appendQueryParameter("version", version)
            .appendQueryParameter("plataforma", if (Screen.isTablet(ctx)) "androidtab" else "android")
            .build().toString()
    }
}
