/*
 * Answers the browser's request for the search results that SearchListener announced, by querying
 * the service's browse tree once the source has loaded.
 */
package com.tallevel.noticiasplay.sharedauto.media

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import com.google.common.collect.ImmutableList
import com.tallevel.noticiasplay.sharedauto.media.library.AbstractMusicSource

/**
 * The items whose title or summary contains the query.
 */
class SearchResultListener(
    private val service: MusicService,
    private val query: String
) : AbstractMusicSource.AudiosLoadedListener<LibraryResult<ImmutableList<MediaItem>>> {

    /**
     * Returns every match in one list with no library params; no paging is applied here.
     */
    override fun resolve(): LibraryResult<ImmutableList<MediaItem>> {
        return LibraryResult.ofItemList(service.browseTree.searchQuery(query), null)
    }

    override fun error(): LibraryResult<ImmutableList<MediaItem>> {
        return LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
    }
}
