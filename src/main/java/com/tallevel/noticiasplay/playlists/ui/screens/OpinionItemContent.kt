package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.ui.components.OpinionItem

/**
 * Row content for an opinion index: shows the note of [items] at that index as an
 * [OpinionItem] whose click reports the index to [onClick].
 */
private class OpinionItemContent(
    private val items: List<AudioNote>,
    private val onClick: (Int) -> Unit,
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // An out-of-range index throws before anything is drawn.
        val note = items[index]
        // The click passes the captured row index to onClick, not the note itself, so the receiver
        // resolves it against its list.
        OpinionItem(
            note.title,
            note.subtitle,
            note.prevUrl,
            { onClick(index) },
        )
    }
}
