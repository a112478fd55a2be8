/*
 * Fetches the playlist feeds over the network, reading the feed URL from the app config once and
 * handing it to the API service on each call.
 */
package com.tallevel.noticiasplay.playlists.data

import android.content.Context
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.network.PlaylistApiService
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class DefaultPlaylistRepository(
    private val playlistApiService: PlaylistApiService,
    context: Context,
) : PlaylistRepository {

    /**
     * Read once when the repository is built, so later config changes are not seen by this
     * instance.
     */
    private val endpoint = Utils.getDataManager(context).getConfig(Config.URL_PLAYLIST)

    override suspend fun getPlaylists(): List<PlaylistFeed> {
        return playlistApiService.getPlaylistFeeds(endpoint)
    }
}
