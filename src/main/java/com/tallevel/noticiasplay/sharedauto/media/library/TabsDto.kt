/*
 * Data classes for a plaza's tab list as parsed from its JSON; the defaults let missing fields
 * parse to empty values. Tab.data, Audio.tab and Audio.tabImg are mutable, so they can change
 * after construction.
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import androidx.media3.common.MediaMetadata

/**
 * The tab list of a plaza ([Tab]: nombre, url) and, per tab, its audios and infostats.
 */
class TabsDto {
    val tabs: MutableList<Tab> = mutableListOf()

    data class Tab(val nombre: String = "", val url: String = "", var data: TabData? = null)

    data class TabData(val elementos: List<Audio>? = null, val infostats: Infostats? = null)

    data class Infostats(val is3idmod: String? = null, val is3idfp: String? = null, val is3fechapub: String? = null)

    data class Audio(
        val titulo: String = "",
        val subtitulo: String = "",
        val resumen: String = "",
        val categoria: String = "",
        val horapub: String = "",
        val fechaPublicacion: String = "",
        val prevURL: String = "",
        val mp3URL: String = "",
        val mp3URLSinAcceso: String = "",
        val sharepath: String = "",
        val libre: Int = 1,
        var tab: String = "",
        var tabImg: String = ""
    )
}

/**
 * Sets only the category as artist, the summary as description and the news media type. It returns
 * the same builder so that further setters can be chained.
 */
fun from(builder: MediaMetadata.Builder, audio: TabsDto.Audio): MediaMetadata.Builder =
    builder.setArtist(audio.categoria)
        .setDescription(audio.resumen)
        .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS)
