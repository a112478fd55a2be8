/*
 * Zero-argument click handler that calls onClick with the index captured at construction.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

private class FavoriteNoteClick(private val onClick: (Int) -> Unit, private val index: Int) :
    () -> Unit {
    override fun invoke() = onClick(index)
}
