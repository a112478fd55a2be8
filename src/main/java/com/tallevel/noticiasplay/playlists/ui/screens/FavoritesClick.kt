/*
 * Opens the favorite notes as a section by calling onSectionClick with the fixed title and tag
 * strings, the stored list and the tapped index.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

private class FavoritesClick(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val favoriteNotes: List<AudioNote>,
) : (Int?) -> Unit {
    /**
     * A null audioIndex is forwarded unchanged.
     */
    override fun invoke(audioIndex: Int?) {
        onSectionClick("Columnas Favoritas", favoriteNotes, audioIndex, "columnasfavoritas")
    }
}
