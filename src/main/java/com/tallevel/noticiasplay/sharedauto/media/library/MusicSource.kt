package com.tallevel.noticiasplay.sharedauto.media.library

import androidx.media3.common.MediaItem
import com.google.common.util.concurrent.ListenableFuture

/**
 * The catalog the service browses: an iterable of playable items grouped by their "tab" extra.
 */
interface MusicSource : Iterable<MediaItem> {

    interface SourceUpdatedListener {
        fun notifyDataSetChanged()
        fun notifySectionUpdate(section: String) {}
    }

    var configDto: ConfigDto?
    var checksum: Long
    var loading: ListenableFuture<Boolean>?
    val hasItems: Boolean

    fun load(listener: SourceUpdatedListener?)
    fun refreshSection(sections: List<String>, listener: SourceUpdatedListener)
    fun getPremiumAudio(): String
    fun getInfo(): TabsDto?
    fun <T> callWhenLoaded(listener: AbstractMusicSource.AudiosLoadedListener<T>): ListenableFuture<T>
}

// The service and the sources reach the properties above in accessor form as well.
fun MusicSource.getHasItems() = hasItems

fun MusicSource.setConfigDto(config: ConfigDto?) {
    configDto = config
}

fun MusicSource.getLoading() = loading

val MusicSource.premiumAudio: String
    get() = getPremiumAudio()

// JsonSource names the listener without its outer interface.
typealias SourceUpdatedListener = MusicSource.SourceUpdatedListener
