/*
 * Runs PlaylistActivity under Robolectric against the playlist JSON served by NewsServerStub, with
 * the playback service bound by hand so the activity's media controller can connect. setUp points
 * both config stores at the feed URL and decodes the same JSON, so each test knows which feed
 * names and note titles to expect. open launches the activity and waits until the controller
 * exists and the first feed's name is drawn. tearDown closes the screen, destroys the service and
 * empties the favourites table, so a follow made in one test does not show up in the next.
 */
package com.tallevel.noticiasplay.playlists

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.playlists.data.PlaylistDatabase
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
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
import org.robolectric.annotation.Config as RConfig
import org.robolectric.shadows.ShadowToast
import java.net.URL

/** PlaylistActivity against the stand-in server's playlist feed, named by config url_playlist. */
@RunWith(RobolectricTestRunner::class)
@RConfig(qualifiers = "h1600dp")
class PlaylistsTest {

    /**
     * createEmptyComposeRule launches no activity itself. The tests start PlaylistActivity through
     * ActivityScenario, and this rule only queries and waits on its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new controller is built for each test instance. setUp creates the service and tearDown
     * destroys it, so the sessions read in a test belong to that test's player.
     */
    private val service = Robolectric.buildService(PlaylistPlaybackService::class.java)
    private lateinit var feeds: List<PlaylistFeed>
    private lateinit var scenario: ActivityScenario<PlaylistActivity>

    @Before
    fun setUp() {
        val component = ComponentName(app, PlaylistPlaybackService::class.java)
        // Robolectric does not perform real service binding. The binder returned by the created
        // service's onBind is registered for this component, so a bindService call for it receives
        // that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.create().get()
            .onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)))
        val url = NewsServerStub.base + "/playlists.json"
        // The feed URL and the opinion section id "4" are written to both stores, so the screen
        // finds the same values whichever store it reads.
        listOf(Utils.getDataManager(app), DataBaseManager(app)).forEach {
            it.saveConfig(Config.URL_PLAYLIST, url, true)
            it.saveConfig(Config.ID_PORTADA_OPINION, "4", true)
        }
        // ignoreUnknownKeys lets PlaylistFeed declare only the fields the tests need, even if the
        // served JSON carries more.
        feeds = Json { ignoreUnknownKeys = true }.decodeFromString(URL(url).readText())
    }

    @After
    fun tearDown() {
        scenario.close()
        service.destroy()
        runBlocking { PlaylistDatabase.getDatabase(app).favoriteColumnDao().deleteAllFavoriteColumns() }
    }

    private fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Fails the test with a timeout if done is still false after 10 seconds.
     */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(10_000, done)

    // Opens the screen and waits for the feeds and the player's connection to the service.
    private fun open() {
        scenario = ActivityScenario.launch(PlaylistActivity::class.java)
        waitFor {
            var connected = false
            // onActivity reads the controller on the main thread. The controller becomes non-null
            // once the connection to the bound service completes.
            scenario.onActivity { connected = it.playerViewModel.mediaController.value != null }
            // Both conditions are needed: taps on notes queue into the controller, and the tests
            // look nodes up by feed name.
            connected && count(feeds[0].name) > 0
        }
    }

    @Test
    fun homeShowsTheServedFeeds() {
        open()
        feeds.forEach { feed ->
            assertEquals(1, count(feed.name))
            feed.audioNotes.forEach { assertEquals(1, count(it.title)) }
        }
        compose.onNodeWithText("Columnas Favoritas").assertExists()

        // A section left open when the process was ended shows its notes once the feeds load again.
        val seccion = feeds.first { it.id != "4" }
        compose.onNodeWithText(seccion.name).performClick()
        // Clearing the view-model store before recreate drops the in-memory state. The open
        // section must then come back from saved state, as it would after the process ends.
        scenario.onActivity { it.viewModelStore.clear() }
        scenario.recreate()
        waitFor { count(seccion.audioNotes[0].title) > 0 }
        // With a section open, the home's favourite-columns row is no longer drawn.
        assertEquals(0, count("Columnas Favoritas"))
    }

    @Test
    fun tappingANoteQueuesAndPlaysItThroughTheService() {
        // last picks a feed other than "4" that has at least two notes, so index 1 exists.
        val audios = feeds.last { it.id != "4" && it.audioNotes.size > 1 }
        open()
        compose.onNodeWithText(audios.audioNotes[1].title).performClick()

        // The "2 de N" label shows the tapped note as the second of the N queued ones.
        waitFor { count("2 de ${audios.audioNotes.size}") > 0 }
        // single() requires the service to hold exactly one session.
        val player = service.get().sessions.single().player
        // The whole section is expected in the queue, not just the tapped note, with playback at
        // the tapped note's index.
        assertEquals(audios.audioNotes.size, player.mediaItemCount)
        assertEquals(audios.audioNotes[1].title, player.currentMediaItem?.mediaMetadata?.title)
        assertTrue(player.playWhenReady)

        // The section is open; offline, a tap on one of its notes only warns.
        compose.onNodeWithText(audios.audioNotes[0].title).performClick()
        assertEquals(app.getString(R.string.audio_internet_error), ShadowToast.getTextOfLatestToast())
        // The current item stays at index 1, so the second tap must not have changed the queue
        // position.
        assertEquals(1, player.currentMediaItemIndex)
    }

    @Test
    fun followingAColumnistSurvivesARestartOfTheScreen() {
        val opinion = feeds.first { it.id == "4" }
        val dao = PlaylistDatabase.getDatabase(app).favoriteColumnDao()
        open()
        assertEquals(1, count(app.getString(R.string.no_favorite_columns_line1)))
        compose.onNodeWithText(opinion.name).performClick()
        // The first node described as "Icon" is taken to be the follow control of the opened
        // opinion section.
        compose.onAllNodesWithContentDescription("Icon")[0].performClick()
        // The follow reaches Room asynchronously, so the test waits until the DAO's flow returns a
        // row before closing the screen.
        waitFor { runBlocking { dao.getAllFavoriteColumns().first() }.isNotEmpty() }

        scenario.close()
        open()
        // The favourite columns row now holds the followed column, read back from Room.
        waitFor { count(opinion.audioNotes[0].title) == 2 }
        assertEquals(0, count(app.getString(R.string.no_favorite_columns_line1)))
        assertEquals(1, count(opinion.audioNotes[1].title))
    }
}
