/*
 * Declares the read-only fields a playable video exposes, plus shared constants: the codes stored
 * in tipoVideo, YouTube host strings, the mp3 extension and the "1"/"0" flag strings.
 */
package com.tallevel.grdroid.media

interface MediaVideo {
    val titulo: String?
    val resumen: String?
    val urlCompartir: String?
    val urlVideo: String?
    val urlCanonica: String?
    val tipoVideo: Int
    val idVideo: Int
    val urlImagen: String?
    val programa: String?
    val idPrograma: String?
    val canal: String?
    val idCanal: String?
    val libreReg: Int
    val isLibre: Boolean
    val urlDiscover: String?
    fun disableNewsLetter(): Boolean
    val tipowss: String?
    val is3idfp: String?
    val is3fechapub: String?
    val providerIdVideo: String?
    val cxSiteIndex: Int

    companion object {
        const val MP3_EXTENSION = ".mp3"
        const val STR_YOUTUBE = "youtube"
        const val STR_YOUTUBE2 = "youtu.be"

        /**
         * Codes compared against tipoVideo; the negative ones mark a video with no usable type.
         */
        const val TYPE_LOCAL = 0
        const val TYPE_YOUTUBE_INTENT = 1
        const val TYPE_OOYALA = 2
        const val TYPE_YOUTUBE_NATIVE = 3
        const val TYPE_WEB = 4
        const val TYPE_UNDEFINED = -1
        const val TYPE_FALLBACK = -5
        const val SUM_LOCAL_FALLBACK = -5

        const val ENABLED = "1"
        const val DISABLED = "0"
    }
}
