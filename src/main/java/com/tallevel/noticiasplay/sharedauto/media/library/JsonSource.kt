/*
 * Builds a playable media catalog from a remote JSON tab list plus one JSON document per tab, and
 * saves each raw response in MusicServiceStorage. load and refreshSection both submit
 * updateCatalog to the executor. updateCatalog runs getData, which fetches the tab list once and
 * then each section; it then flattens the tabs' audios through getAudios and turns them into
 * MediaItems kept in catalog. The resulting future is kept in loading, while state, checksum and
 * the listener callbacks report the outcome. The fields are written on the executor thread and
 * read by iterator, hasItems and getInfo with no locking.
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.util.concurrent.Callable

class JsonSource(
    private val flavor: String = "",
    executorService: ListeningExecutorService,
    private val storage: MusicServiceStorage
) : AbstractMusicSource() {

    /**
     * Null until the first tab-list fetch succeeds; once it is set, getData never fetches the tab
     * list again, only the sections.
     */
    private var data: TabsDto? = null
    override var executorService: ListeningExecutorService = executorService
    /**
     * Replaced as a whole list after each successful build rather than changed in place.
     */
    private var catalog: List<MediaItem> = emptyList()

    override var configDto: ConfigDto? = null
    override var checksum: Long = 0
    override var loading: ListenableFuture<Boolean>? = null

    /**
     * Recomputed on every read by flattening the tabs, so it reflects section data even before
     * catalog is rebuilt.
     */
    override val hasItems: Boolean
        get() =
            getAudios().isNotEmpty()

    /**
     * Default value until the first getData run overwrites it from the config's cierreAudio
     * values.
     */
    private var premiumAudioUrl: String = "https://audio.example/pollymp3/solosuscriptores.mp3"

    init {
        state = 2
    }

    override fun iterator(): Iterator<MediaItem> {
        return catalog.iterator()
    }

    override fun load(listener: SourceUpdatedListener?) {
        loading = updateCatalog(listener = listener)
    }

    override fun refreshSection(sections: List<String>, listener: SourceUpdatedListener) {
        // Reset to the same value set in init before the task is queued.
        state = 2
        loading = updateCatalog(sections, listener)
    }

    override fun getPremiumAudio(): String {
        return premiumAudioUrl
    }

    override fun getInfo(): TabsDto? {
        return data
    }

    private fun updateCatalog(
        sections: List<String> = emptyList(),
        listener: SourceUpdatedListener? = null
    ): ListenableFuture<Boolean> {
        // Completes true whenever data exists after getData, even if getData threw partway. For
        // example, if the tab list loaded but one section's fetch failed, the sections fetched
        // before it still become MediaItems.
        return executorService.submit(
            Callable {
                try {
                    getData(sections, false, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e("Auto", Unit.toString())
                    // A tab list that loaded but is empty clears the catalog and gives state 4;
                    // any other failure, including data still being null, gives state 3.
                    if (data != null && data?.tabs?.isEmpty() == true) {
                        state = 4
                        catalog = emptyList()
                    } else {
                        state = 3
                    }
                }
                // With data still null the future completes false, and catalog and checksum keep
                // their previous values.
                data?.let {
                    getAudios().map {
                        val uriImg = Uri.parse(it.prevURL)
                        val mappedUri = AlbumArtContentProvider.mapUri(uriImg)
                        val metadata =
                            from(MediaMetadata.Builder(), it)
                                .setArtworkUri(mappedUri)
                                .apply {
                                    // Audios with an empty titulo use categoria as the title and
                                    // an empty subtitle.
                                    if (it.titulo.isEmpty()) {
                                        setTitle(it.categoria)
                                        setSubtitle("")
                                    } else {
                                        setTitle(it.titulo)
                                        setSubtitle(it.subtitulo)
                                    }
                                    setIsPlayable(true)
                                    setIsBrowsable(false)
                                    val bundle = Bundle()
                                    bundle.putString("author", it.categoria)
                                    bundle.putString("date", it.horapub)
                                    bundle.putString("category", it.categoria)
                                    bundle.putString("time", it.fechaPublicacion)
                                    // tab holds the normalized name for matching against section
                                    // keys, while tabTitle keeps the raw name.
                                    bundle.putString("tab", it.tab.normalize())
                                    bundle.putString("tabTitle", it.tab)
                                    bundle.putString("tabImg", it.tabImg)
                                    bundle.putString("id", it.sharepath)
                                    bundle.putInt("libre", it.libre)
                                    bundle.putString("needPremiumAudio", it.mp3URLSinAcceso)
                                    bundle.putString("title", it.titulo)
                                    bundle.putString("summary", it.resumen)
                                    setExtras(bundle)
                                }
                                .build()
                        // sharepath serves both as the media id and as the id extra; the stream is
                        // declared as MPEG audio.
                        MediaItem.Builder()
                            .setMediaId(it.sharepath)
                            .setUri(it.mp3URL)
                            .setMimeType(MimeTypes.AUDIO_MPEG)
                            .setMediaMetadata(metadata)
                            .build()
                    }.toList().also { catalog = it }
                    state = 3
                    listener?.notifyDataSetChanged()
                    // Set to the build time in milliseconds, so each successful build yields a new
                    // value.
                    checksum = System.currentTimeMillis()
                    return@Callable true
                }
                return@Callable false
            }
        )
    }

    // Flattens the audios of every tab, tagging each one with its tab name and tab image.
    private fun getAudios(): List<TabsDto.Audio> {

        val list = mutableListOf<TabsDto.Audio>()
        data?.tabs?.map { tab ->
            var urlImg = ""
            try {
                // The first tabsMeta entry whose tab equals this tab's nombre supplies the image.
                // If nothing matches, first throws and the empty catch leaves the URL as "".
                urlImg = configDto?.config?.tabsMeta?.first { item ->
                    item.tab == tab.nombre
                }?.urlImg ?: ""
            } catch (e: Exception) {
            }
            val audios = tab.data?.elementos?.map {
                // Writes into the Audio objects held in data, so repeated calls, including every
                // hasItems read, re-tag the same instances.
                it.tab = tab.nombre
                it.tabImg = urlImg
                list.add(it)
            }
            return@map audios
        }
        return list.toList()
    }

    @Throws(IOException::class, IllegalStateException::class)
    private fun getData(
        sections: List<String>,
        fromLocal: Boolean = false,
        listener: SourceUpdatedListener?
    ) {
        // The tab list and the premium audio URL are resolved only on the first call; later calls
        // reuse data.
        if (data == null) {
            val configDto = this.configDto
            val config = configDto?.config
            // The section whose plaza equals flavor supplies the URL. If none matches, first
            // throws and the catch in updateCatalog handles it.
            val source = config?.secciones?.first {
                it.plaza == flavor
            }
            // A non-empty section-level cierreAudio wins; otherwise the config-level one is used,
            // or "" if both are missing.
            premiumAudioUrl = if (source?.cierreAudio.isNullOrEmpty()) {
                configDto?.config?.cierreAudio ?: ""
            } else {
                source?.cierreAudio ?: ""
            }
            val listType = object : TypeToken<List<TabsDto.Tab>>() {}
            val tabs = if (fromLocal) {
                Gson().fromJson(
                    storage.getCachedSections(),
                    listType
                )
            } else {
                val url = URL(source?.url)
                BufferedReader(InputStreamReader(url.openStream())).use { reader ->
                    Gson().fromJson(
                        reader,
                        listType
                    )
                }.also {
                    // The parsed tab list is re-serialized and stored, which is what
                    // getCachedSections returns for the fromLocal path.
                    storage.setCachedSections(
                        Gson().toJson(it)
                    )
                }
            }
            data = TabsDto().apply {
                this.tabs.addAll(tabs)
            }
        }
        // Tabs named in the given sections are skipped; an empty list reloads every tab.
        data?.tabs?.map { tab ->
            if (sections.isEmpty() || tab.nombre.normalize() !in sections) {
                tab.data = getSection(tab, fromLocal)
                listener?.notifySectionUpdate(tab.nombre.normalize())
            }
        }
    }

    @Throws(IOException::class, IllegalStateException::class)
    private fun getSection(
        tab: TabsDto.Tab,
        fromLocal: Boolean = false
    ): TabsDto.TabData {
        return if (fromLocal) {
            Gson().fromJson(
                storage.getCachedSection(tab.nombre),
                TabsDto.TabData::class.java
            )
        } else {
            val cleandUrl = tab.url.replace("http:", "https:")
            val url = URL(cleandUrl)
            BufferedReader(InputStreamReader(url.openStream())).use { reader ->
                Gson().fromJson(
                    reader,
                    TabsDto.TabData::class.java
                )
            }.also {
                // Cached under the raw nombre, not the normalized name.
                storage.setCachedSection(tab.nombre, Gson().toJson(it))
            }
        }
    }
}
