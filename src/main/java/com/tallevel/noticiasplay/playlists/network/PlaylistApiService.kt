/*
 * Performs a Retrofit GET against a full URL given on each call and decodes the body as a list of
 * PlaylistFeed.
 */
package com.tallevel.noticiasplay.playlists.network

import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

import retrofit2.http.GET
import retrofit2.http.Url

interface PlaylistApiService {
    @GET
    suspend fun getPlaylistFeeds(
        @Url url: String
    ): List<PlaylistFeed>
}
