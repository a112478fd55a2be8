/*
 * Wires the playlist data layer together: a Retrofit client for the feed, a network repository
 * built on it, and a favorites repository backed by the shared Room database. The client and the
 * repository both read the playlist URL from config, one for its host and one for the full request
 * path.
 */
package com.tallevel.noticiasplay.playlists.data

import android.content.Context
import com.tallevel.noticiasplay.playlists.network.PlaylistApiService
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

interface PlaylistContainer {

    val playlistRepository: PlaylistRepository

    val favoriteColumnsRepository: FavoriteColumnsRepository
}

/**
 * Built lazily: the feed URL (config url_playlist) is known only once the config has been downloaded.
 */
class DefaultPlaylistContainer(private val context: Context) : PlaylistContainer {

    private val retrofitService: PlaylistApiService by lazy {
        Retrofit.Builder()
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .baseUrl(getBaseUrl(Utils.getDataManager(context).getConfig(Config.URL_PLAYLIST)))
            .build()
            .create(PlaylistApiService::class.java)
    }

    override val playlistRepository: PlaylistRepository by lazy {
        DefaultPlaylistRepository(retrofitService, context)
    }

    override val favoriteColumnsRepository: FavoriteColumnsRepository by lazy {
        OfflineFavoriteColumnsRepository(PlaylistDatabase.getDatabase(context).favoriteColumnDao())
    }
}

// Keeps everything up to and including the third '/' (scheme and host part of the URL).
private fun getBaseUrl(url: String): String {
    val index = url.indexOf('/', url.indexOf('/', url.indexOf('/') + 1) + 1)
    return if (index != -1) url.substring(0, index + 1) else url
}
