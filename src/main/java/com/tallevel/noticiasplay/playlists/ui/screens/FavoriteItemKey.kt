/*
 * Turns an (index, item) key function into an index-only one by passing it items[index].
 */
package com.tallevel.noticiasplay.playlists.ui.screens

private class FavoriteItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(index, items[index])
}
