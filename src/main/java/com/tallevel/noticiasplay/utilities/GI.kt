package com.tallevel.noticiasplay.utilities

/**
 * Valores globales de la app.
 */
object GI {
    /** Lo fija ConfigDownloader segun el valor "debugmode" de la configuracion. */
    @JvmField
    var DEBUG_MODE_ENABLED = false

    /** Modos de actualizacion en segundo plano; el primero es el de Prefs.getSettingUpdateMode por omision. */
    @JvmField
    val SETTINGS_UPDATE = arrayOf("Solo Wi-Fi", "Wi-Fi y datos móviles")
}
