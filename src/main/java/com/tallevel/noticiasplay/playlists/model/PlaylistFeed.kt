/*
 * Playlist feed decoded from JSON whose Spanish keys map to English properties; every field has a
 * default, so missing keys decode to empty values.
 */
package com.tallevel.noticiasplay.playlists.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistFeed(
    val id: String = "",
    @SerialName(value = "nombre") val name: String = "",
    @SerialName(value = "seccionIS") val sectionIs: String = "",
    @SerialName(value = "estilo") val style: String = "",
    @SerialName(value = "elementos") val audioNotes: List<AudioNote> = listOf(),
)
