package com.tallevel.noticiasplay.sharedauto.media.library

/**
 * The Auto config JSON: one entry per plaza (flavor) with the URL of its tab list, the tab images
 * and the refresh time in milliseconds.
 */
data class ConfigDto(val config: Config = Config()) {

    data class Config(
        val secciones: List<Seccion> = emptyList(),
        val tabsMeta: List<TabMeta> = emptyList(),
        val freshTime: Long = 60000L,
        val cierreAudio: String? = null
    )

    data class Seccion(val plaza: String = "", val url: String = "", val cierreAudio: String? = null)

    data class TabMeta(val tab: String = "", val urlImg: String = "")
}
