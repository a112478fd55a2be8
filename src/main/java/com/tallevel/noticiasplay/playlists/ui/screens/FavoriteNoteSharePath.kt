/*
 * Maps an (index, AudioNote) pair to the note's sharePath and ignores the index.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

private object FavoriteNoteSharePath : (index: Int, item: AudioNote) -> Any {
    override fun invoke(index: Int, item: AudioNote) = item.sharePath
}
