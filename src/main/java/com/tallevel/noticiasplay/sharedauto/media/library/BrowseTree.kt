/*
 * Builds an in-memory browse hierarchy from a MusicSource. The root "/" holds one browsable entry
 * per tab, and a separate list per tab holds the source's items. The constructor and reload both
 * fill the two maps through init; search, searchQuery, get and the lookup methods only read them
 * afterwards. While hidePremiumContent is set, the items flagged in init get their URI replaced by
 * a premium audio URI.
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

class BrowseTree(
        val context: Context,
        private var musicSource: MusicSource,
        private val isOpen: Boolean = false,
        private val flavor: String) {
    /**
     * Keys are "/" for the tab entries and each item's raw "tab" extra for that tab's items.
     */
    private val mediaIdToChildren: MutableMap<String, MutableList<MediaItem>> = mutableMapOf()
    private val mediaIdToMediaItem: MutableMap<String, MediaItem> = mutableMapOf()

    private var hidePremiumContent = true
    val tabs: MutableList<String> = mutableListOf()

    val rootMediaItem: MediaItem by lazy {
        MediaItem.Builder().setMediaId("/")
                .setMediaMetadata(MediaMetadata.Builder()
                        .setIsBrowsable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_NEWS)
                        .setIsPlayable(false).build()).build()
    }

    init {
        // A tree built with isOpen false starts with premium content hidden.
        hidePremiumContent = !isOpen
        init()
    }

    fun reload(hidePremiumContent: Boolean = false) {
        this.hidePremiumContent = hidePremiumContent
        // init appends to whatever lists are already in the maps, so without these clears every
        // item would be added a second time.
        mediaIdToChildren.clear()
        mediaIdToMediaItem.clear()
        tabs.clear()
        init()
    }

    fun init() {
        val mainList = mediaIdToChildren["/"] ?: mutableListOf()

        musicSource.forEach { sourceItem ->
            val extras = sourceItem.mediaMetadata.extras
            val tab = extras?.getString("tab") ?: "-"
            val tabTitle = extras?.getString("tabTitle") ?: "-"
            val tabImg = extras?.getString("tabImg") ?: ""
            // Despite its name, libre ends up true when extras are missing or the "libre" int is
            // 0, and those are the items redirected below.
            val libre = if (extras != null) {
                extras.getInt("libre") != 0
            } else {
                false
            }.not()
            // Uses musicSource.premiumAudio when the extra is null or empty.
            val needPremiumAudio = extras?.getString("needPremiumAudio").run {
                if (this?.isNotEmpty() == true)
                    this
                else
                    musicSource.premiumAudio
            }
            val list: MutableList<MediaItem> = mediaIdToChildren[tab] ?: mutableListOf()

            // An empty list means this is the tab's first item, so the tab entry is created
            // exactly once, in order of first appearance. For example, items with tabs a, b, a
            // give root entries a then b.
            if (list.isEmpty()) {
                mediaIdToChildren[tab] = list
                mainList += createTab(tabTitle, tabImg)
            }
            var mediaItem = sourceItem
            // Non-free items point to the premium notice audio while premium content is hidden
            if (libre && hidePremiumContent) {
                mediaItem = mediaItem.buildUpon().setUri(needPremiumAudio).build()
            }
            list += mediaItem
            mediaIdToMediaItem[mediaItem.mediaId] = mediaItem
        }

        mediaIdToChildren["/"] = mainList
    }

    private fun createTab(tab: String, tabImg: String): MediaItem {
        val tabItem: MediaItem.Builder = MediaItem.Builder()
        tabs.add(tab.normalize())
        tabItem.setMediaId(tab.normalize())

        val metadata = MediaMetadata.Builder()
        val artUri = if (tabImg.isNotEmpty()) {
            AlbumArtContentProvider.mapUri(Uri.parse(tabImg))
        } else {
            // Without an image, the artwork falls back to a raw resource named from the flavor and
            // the normalized tab title.
            Uri.parse("android.resource://com.tallevel.${flavor}/raw/iconos_car_app_${tab.normalize()}")
        }
        metadata.setArtworkUri(artUri)
        metadata.setTitle(tab)
        metadata.setIsPlayable(false)
        metadata.setIsBrowsable(true)
        tabItem.setMediaMetadata(metadata.build())
        return tabItem.build()
    }

    /**
     * Compares the trimmed, normalized query with the mediaIds of the browsable root entries and
     * returns the children stored under the matching id. If several match, the last one wins; a
     * null query or no match gives an empty list.
     */
    fun search(searchQuery: String?): List<MediaItem> {
        var list: MutableList<MediaItem> = mutableListOf()

        mediaIdToChildren["/"]?.map { mediaItem ->

            if (mediaItem.mediaMetadata.isBrowsable == true) {
                val isMatch = mediaItem.mediaId == searchQuery?.trim()?.normalize()
                if (isMatch) {
                    list = mediaIdToChildren[mediaItem.mediaId] ?: mutableListOf()
                }
            }
        }

        return list
    }

    /**
     * Scans every list, including the root's tab entries, and keeps items whose normalized "title"
     * or "summary" extra contains the normalized query.
     */
    fun searchQuery(query: String): List<MediaItem> = mediaIdToChildren
            .flatMap {
                it.value.asIterable()
            }.filter { mediaItem ->
                mediaItem.mediaMetadata.extras?.getString("title")?.normalize()
                        ?.contains(query.normalize()) == true || mediaItem.mediaMetadata.extras?.getString("summary")?.normalize()
                        ?.contains(query.normalize()) == true
            }

    operator fun get(mediaId: String) = mediaIdToChildren[mediaId]

    fun getMediaItemByMediaId(mediaId: String): MediaItem? = mediaIdToMediaItem[mediaId]

    /**
     * Returns null when the item is unknown or has no "tab" extra.
     */
    fun getMediaItemsForTab(mediaId: String): List<MediaItem>? =
            mediaIdToMediaItem[mediaId]?.mediaMetadata?.extras?.getString("tab")?.let {
                mediaIdToChildren[it]
            }
}
