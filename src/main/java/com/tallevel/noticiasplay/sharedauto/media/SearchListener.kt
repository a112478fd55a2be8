/*
 * First step of a library search, run once the source has loaded. It counts the matches, announces
 * the count to the asking browser and returns an empty success. The browser then fetches the
 * items, which runs the same query again in SearchResultListener.
 */
package com.tallevel.noticiasplay.sharedauto.media

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaSession
import com.tallevel.noticiasplay.sharedauto.media.library.AbstractMusicSource

/**
 * Tells the browser how many items match its query; it then asks for them (SearchResultListener).
 */
class SearchListener(
    private val service: MusicService,
    private val query: String,
    private val browser: MediaSession.ControllerInfo,
    private val params: LibraryParams?
) : AbstractMusicSource.AudiosLoadedListener<LibraryResult<Void>> {

    override fun resolve(): LibraryResult<Void> {
        val count = service.browseTree.searchQuery(query).size
        // The count is announced even when it is zero.
        service.onGetSession(browser).notifySearchResultChanged(browser, query, count, params)
        return LibraryResult.ofVoid()
    }

    override fun error(): LibraryResult<Void> {
        return LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
    }
}
