/*
 * Connects a media3 MediaBrowser to AutoPlaybackService inside Robolectric. The service is created
 * and its binder is registered with the shadow app for its component, so the browser binds to this
 * instance. await pumps the main looper until futures complete. The test checks search and the
 * session activity, waits for the root to fill with the configured tabs, and then plays the first
 * Nacional item. Before access is granted it resolves to the subscribers-only audio; after
 * updateAuthStatus it resolves to the article's own audio.
 */
package com.tallevel.noticiasplay.auto

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.google.common.util.concurrent.ListenableFuture
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.sharedauto.media.MusicService
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import java.net.Socket
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPlaybackServiceTest {

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 s plus idling, and runs main-looper tasks
     * between polls because media3 posts its callbacks there. The final get blocks if the future
     * is still pending.
     */
    private fun <T> await(f: ListenableFuture<T>): T {
        repeat(300) {
            if (f.isDone) return f.get()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return f.get()
    }

    @Test
    fun browserListsTheConfiguredTabsAndPlaysWhatTheAuthStatusAllows() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The stand-in on the port auto_url_config names (unless something answers there already).
        val url = URL(app.getString(R.string.auto_url_config))
        // Starts NewsServerStub on that port only when a connection attempt fails.
        if (runCatching { Socket(url.host, url.port).close() }.isFailure) NewsServerStub.start(url.port)
        val base = "http://${url.host}:${url.port}"
        // Saved before the service is created, so the search command checked below is offered.
        Utils.getDataManager(app).saveConfig(Config.AUTO_ENABLE_SEARCH, "1", true)
        val cn = ComponentName(app, AutoPlaybackService::class.java)
        val controller = Robolectric.buildService(AutoPlaybackService::class.java).create()
        val service = controller.get()
        // Makes bindService for this component hand out the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(cn, service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
        // buildAsync completes only once the session accepts the connection, hence await.
        val browser = await(MediaBrowser.Builder(app, SessionToken(app, cn)).buildAsync())
        try {
            assertTrue(browser.isSessionCommandAvailable(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH))
            assertEquals(PlayerActivity::class.java.name, shadowOf(browser.sessionActivity).savedIntent.component!!.className)
            // The first browse starts the download; the tree fills in once it is done.
            var tabs = await(browser.getChildren("/", 0, 50, null)).value!!
            // Retries up to 150 times at 100 ms, about 15 s, stopping further fetches once the
            // list is non-empty.
            repeat(150) {
                if (tabs.isEmpty()) {
                    Thread.sleep(100)
                    tabs = await(browser.getChildren("/", 0, 50, null)).value!!
                }
            }
            assertEquals(listOf("Portada", "Nacional", "Opinión", "Audios"), tabs.map { it.mediaMetadata.title.toString() })

            val nacional = await(browser.getChildren(tabs[1].mediaId, 0, 50, null)).value!!
            // The service-side player, where the item carries the resolved URI the assertions
            // compare.
            val player = service.sessions.first().player
            // Sets the item anew on each call, so resolution runs again under the current access
            // status.
            fun play(expected: String) {
                browser.setMediaItem(nacional[0])
                browser.prepare()
                browser.play()
                // Awaited so the custom command is handled before the URI is polled.
                await(browser.sendCustomCommand(SessionCommand(MusicService.COMMAND_SEEK_P15, Bundle.EMPTY), Bundle.EMPTY))
                fun uri() = player.currentMediaItem?.localConfiguration?.uri.toString()
                // Polls up to 100 times, idling the looper only while the URI differs.
                repeat(100) { if (uri() != expected) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
                assertEquals(expected, uri())
            }
            // A non-free audio plays the subscribers-only notice until the paywall reports access.
            play("$base/audio/solosuscriptores.wav")
            assertTrue(browser.playWhenReady)
            assertEquals(nacional[0].mediaId, browser.currentMediaItem!!.mediaId)
            service.updateAuthStatus(MusicService.AUTH_STATUS_OPEN)
            // Idled so the status change is applied before the next play.
            shadowOf(Looper.getMainLooper()).idle()
            play("$base/audio/nota1006.wav")
        } finally {
            // The session ids are static in media3: release them for the next tests.
            browser.release()
            // Destroyed after the browser is released, ending the service's sessions.
            controller.destroy()
        }
    }
}
