/*
 * Draws one favorite entry of a lazy list. It reads the item at the given index as an AudioNote
 * and hands its title, subtitle and prevUrl to OpinionItem, along with a click handler bound to
 * that index.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.ui.components.OpinionItem

private class FavoriteItemContent(
    private val items: List<Any?>,
    private val onClick: (Int) -> Unit,
    private val dirty: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The cast throws ClassCastException if the item at this index is not an AudioNote.
        val title = (item as AudioNote).title
        val author = item.subtitle
        val imageUrl = item.prevUrl
        // Keying remember on onClick and index keeps the same lambda across recompositions until
        // one of them changes.
        val onClickItem: () -> Unit = remember(onClick, index) { { onClick(index) } }
        OpinionItem(title, author, imageUrl, onClickItem)
    }
}
