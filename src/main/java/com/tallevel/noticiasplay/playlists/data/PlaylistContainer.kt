package com.tallevel.noticiasplay.playlists.data

/**
 * Gives the playlists feature its remote and local repositories.
 */
interface PlaylistContainer {

    val playlistRepository: PlaylistRepository

    val favoriteColumnsRepository: FavoriteColumnsRepository
}

// Keeps everything up to and including the third '/' (scheme and host part of the URL).
private fun getBaseUrl(url: String): String {
    val index = url.indexOf('/', url.indexOf('/', url.indexOf('/') + 1) + 1)
    return if (index != -1) url.substring(0, index + 1) else url
}
