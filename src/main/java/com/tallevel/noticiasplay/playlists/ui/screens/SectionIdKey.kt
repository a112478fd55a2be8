/*
 * Maps an (index, PlaylistFeed) pair to the feed's id and ignores the index.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private object SectionIdKey : (index: Int, item: PlaylistFeed) -> Any {
    override fun invoke(index: Int, item: PlaylistFeed) = item.id
}
