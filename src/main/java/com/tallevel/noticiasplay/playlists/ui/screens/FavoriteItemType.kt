/*
 * Gives every index a null content type after reading items[index].
 */
package com.tallevel.noticiasplay.playlists.ui.screens

private class FavoriteItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
