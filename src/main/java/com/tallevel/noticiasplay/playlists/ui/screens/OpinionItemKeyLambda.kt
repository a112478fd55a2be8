package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

/**
 * Maps a row index to its key by applying [key] to the index and the note of [items]
 * at that index.
 */
private class OpinionItemKeyLambda(
    private val key: (Int, AudioNote) -> Any?,
    private val items: List<AudioNote>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is ever called.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
