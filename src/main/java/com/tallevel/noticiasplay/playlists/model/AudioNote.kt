package com.tallevel.noticiasplay.playlists.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One note of a playlist feed ("elementos"); Spanish JSON keys, missing fields decode as defaults.
 */
@Serializable
data class AudioNote(
    @SerialName(value = "titulo") val title: String = "",
    @SerialName(value = "subtitulo") val subtitle: String = "",
    @SerialName(value = "imagen") val prevUrl: String = "",
    @SerialName(value = "mp3") val mp3Url: String = "",
    @SerialName(value = "idEditor") val editorId: String? = null,
    @SerialName(value = "sharepath") val sharePath: String = "",
    @SerialName(value = "infostatsIdfp") val infostatsId: String? = null,
    @SerialName(value = "infostatsFechapub") val infostatsPubDate: String? = null,
    @SerialName(value = "libre") val libre: Int = 0,
)
