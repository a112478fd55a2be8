package com.tallevel.noticiasplay.playlists

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tallevel.noticiasplay.playlists.data.FavoriteColumn
import com.tallevel.noticiasplay.playlists.data.OfflineFavoriteColumnsRepository
import com.tallevel.noticiasplay.playlists.data.PlaylistDatabase
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.network.PlaylistApiService
import com.tallevel.noticiasplay.playlists.ui.components.OpinionNoteInSection
import com.tallevel.noticiasplay.playlists.ui.screens.PlaylistHomeScreenListDisplay
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlaylistsTest {

    @get:Rule
    val compose = createComposeRule()

    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        base = "http://127.0.0.1:${server.address.port}"
        val feeds = """[{"id":"1","nombre":"Nacional","seccionIS":"SEC_1","elementos":[
            {"titulo":"Nota uno","mp3":"$base/audio/1.wav","sharepath":"/n/1"},
            {"titulo":"Nota dos","mp3":"$base/audio/2.wav","sharepath":"/n/2"}]},
            {"id":"4","nombre":"Opinión","estilo":"opinion","elementos":[
            {"titulo":"Columna","subtitulo":"Ana Pérez","idEditor":"ed1","sharepath":"/o/1","extra":0}]}]"""
        serve("/playlists.json", "application/json", feeds.toByteArray())
        serve("/audio/1.wav", "audio/wav", wav())
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun serve(path: String, type: String, body: ByteArray) = server.createContext(path) {
        it.responseHeaders.add("Content-Type", type)
        it.sendResponseHeaders(200, body.size.toLong())
        it.responseBody.use { out -> out.write(body) }
    }

    // Half a second of 8 kHz mono 16-bit silence.
    private fun wav(): ByteArray {
        val data = 8000
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data).array()
    }

    // The feed request as the playlist container makes it.
    private fun loadFeeds(): List<PlaylistFeed> = runBlocking {
        Retrofit.Builder()
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .baseUrl("$base/").build()
            .create(PlaylistApiService::class.java)
            .getPlaylistFeeds("$base/playlists.json")
    }

    private fun showList(feeds: List<PlaylistFeed>, onQueueNote: (Int, Int) -> Unit) = compose.setContent {
        PlaylistHomeScreenListDisplay(
            currentMediaItemTitle = "", currentMediaItemSection = "", sections = feeds, favoriteColumns = listOf("ed1"),
            opinionSectionId = "4", collapsedStates = List(100) { false }, queuedStates = List(100) { false },
            articlesQueuedStates = List(100) { List(100) { false } }, onChangeCollapsedState = {}, onQueue = {},
            onQueueNote = onQueueNote, onRemoveFromQueue = { _, _ -> }
        )
    }

    @Test
    fun homeShowsTheServedFeeds() {
        val feeds = loadFeeds()
        showList(feeds) { _, _ -> }
        listOf("Nacional", "Nota uno", "Nota dos", "Opinión", "Columnas Favoritas").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        assertEquals("ed1", feeds[1].audioNotes[0].editorId)
    }

    @Test
    fun tappingANoteQueuesAndPlaysItThroughTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, PlaylistPlaybackService::class.java)
        val service = Robolectric.buildService(PlaylistPlaybackService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(
            Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        shadowOf(Looper.getMainLooper()).idle()
        val controller = future.get()

        val feeds = loadFeeds()
        showList(feeds) { section, index ->
            // What AudioPlayerViewModel.addToQueue does with an empty queue.
            val note = feeds[section].audioNotes[index]
            controller.addMediaItem(MediaItem.Builder().setUri(note.mp3Url)
                .setMediaMetadata(MediaMetadata.Builder().setTitle(note.title).build()).build())
            controller.prepare()
            controller.play()
        }
        // Offline, the tap only warns.
        compose.onNodeWithText("Nota uno").performClick()
        assertEquals("Se necesita conexión a internet para escuchar la nota", ShadowToast.getTextOfLatestToast())
        assertEquals(0, controller.mediaItemCount)

        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val player = service.sessions.single().player
        val states = mutableListOf<Int>()
        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                states += playbackState
            }
        })
        compose.onNodeWithText("Nota uno").performClick()

        val deadline = System.currentTimeMillis() + 10_000
        while (Player.STATE_READY !in states && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        assertEquals(1, player.mediaItemCount)
        assertEquals("Nota uno", player.currentMediaItem?.mediaMetadata?.title)
        assertTrue(Player.STATE_READY in states)
        assertTrue(player.playWhenReady)
        controller.release()
    }

    @Test
    fun followingAColumnistSurvivesARestartOfTheScreen() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val repository = OfflineFavoriteColumnsRepository(PlaylistDatabase.getDatabase(app).favoriteColumnDao())
        var shown by mutableStateOf(true)
        var followed = false
        compose.setContent {
            if (shown) OpinionNoteInSection(
                title = "Columna", author = "Ana Pérez", isSelected = false, isFavorite = followed, onClick = {},
                isInFavoriteSection = false,
                onFavorite = { runBlocking { repository.insertItem(FavoriteColumn(editorId = "ed1")) } },
                onUnfavorite = { runBlocking { repository.deleteFavoriteColumn("ed1") } }
            )
        }
        compose.onNodeWithContentDescription("Icon").performClick()

        // The screen goes away; on its return the followed state comes back from the database file.
        shown = false
        compose.waitForIdle()
        val reopened = Room.databaseBuilder(app, PlaylistDatabase::class.java, "playlist_database").build()
        followed = runBlocking { reopened.favoriteColumnDao().getAllFavoriteColumns().first() }.any { it.editorId == "ed1" }
        assertTrue(followed)
        shown = true
        compose.onNodeWithContentDescription("Icon").performClick()

        assertEquals(emptyList<FavoriteColumn>(), runBlocking { repository.getAllItemsStream().first() })
        reopened.close()
    }
}
