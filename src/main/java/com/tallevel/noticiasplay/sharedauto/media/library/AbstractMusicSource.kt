/*
 * Provides music sources with a shared numeric state and a callWhenLoaded gate. The gate runs a
 * listener's resolve or error depending on that state. Error callbacks are handed to the
 * subclass's executorService.
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import androidx.media3.common.MediaItem
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import java.util.concurrent.Callable

abstract class AbstractMusicSource : MusicSource {

    interface AudiosLoadedListener<T> {
        fun error(): T
        fun resolve(): T
    }

    /** Current state of the media source.  */
    var state: Int = 1

    abstract var executorService: ListeningExecutorService

    override fun iterator(): Iterator<MediaItem> {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }

    /**
     * While state is 1 or 2, this blocks the calling thread on getLoading()'s get() and then calls
     * itself again. Resolve runs synchronously on the caller. Error is submitted to
     * executorService, also for any state other than 1, 2 or 3.
     */
    override fun <T> callWhenLoaded(listener: AudiosLoadedListener<T>): ListenableFuture<T> {
        when (state) {
            // Still loading: wait for the pending load, then check again
            1, 2 -> {
                if (getLoading() == null) {
                    return executorService.submit(Callable { listener.error() })
                } else {
                    getLoading()?.get()
                    return callWhenLoaded(listener)
                }
            }
            // Loaded
            3 -> {
                return Futures.immediateFuture(listener.resolve())
            }
        }
        return executorService.submit(Callable { listener.error() })
    }
}
