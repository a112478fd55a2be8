/*
 * Contract for loading playlist feeds, so callers do not depend on the network source.
 */
package com.tallevel.noticiasplay.playlists.data

import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

interface PlaylistRepository {

    suspend fun getPlaylists(): List<PlaylistFeed>
}
