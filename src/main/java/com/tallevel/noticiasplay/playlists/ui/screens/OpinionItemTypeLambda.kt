package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote

/**
 * Content type of a row index. Every opinion row has the null content type; the
 * note at the index is still looked up.
 */
private class OpinionItemTypeLambda(
    private val items: List<AudioNote>,
) : (Int) -> Any? {
    /**
     * An out-of-range index throws here, matching the key and content lambdas, rather than
     * returning null.
     */
    override fun invoke(index: Int): Any? {
        items[index] // preserve IndexOutOfBoundsException guarantee
        return null
    }
}
