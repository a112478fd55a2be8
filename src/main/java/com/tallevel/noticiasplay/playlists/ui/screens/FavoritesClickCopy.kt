/*
 * Does exactly what FavoritesClick does: it calls onSectionClick with the fixed favorites title
 * and tag, the stored notes and the given index.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

private class FavoritesClickCopy(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val favoriteNotes: List<AudioNote>,
) : (Int?) -> Unit {
    /**
     * A null audioIndex passes through as null.
     */
    override fun invoke(audioIndex: Int?) {
        onSectionClick("Columnas Favoritas", favoriteNotes, audioIndex, "columnasfavoritas")
    }
}
