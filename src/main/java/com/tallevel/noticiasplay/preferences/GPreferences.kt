package com.tallevel.noticiasplay.preferences

import android.content.Context
import com.tallevel.noticiasplay.utilities.GI
import com.tallevel.noticiasplay.utilities.Prefs

/** Preferencias generales de la app. */
object GPreferences {

    /**
     * El modo de actualizacion de datos elegido en Configuracion: 1 = solo con Wi-Fi (el primero de
     * GI.SETTINGS_UPDATE), 0 = con cualquier red. Sin contexto, 0.
     */
    @JvmStatic
    fun getUpdateData(ctx: Context?): Int {
        if (ctx == null) return 0
        return if (Prefs.getSettingUpdateMode(ctx) == GI.SETTINGS_UPDATE[0]) 1 else 0
    }
}
