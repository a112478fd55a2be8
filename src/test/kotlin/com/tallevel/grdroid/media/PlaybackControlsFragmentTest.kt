/*
 * Plays a WAV from MediaTestServer through PlaybackControlsFragment backed by PlaybackService, and
 * checks the fragment's listener reports a playing state with the audio's title. The test creates
 * the service itself, registers its binder for the media session interface intent, then starts it
 * by hand from the intent the fragment sent.
 */
package com.tallevel.grdroid.media

import android.content.ComponentName
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.session.MediaSessionService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackControlsFragmentTest {
    private val server = MediaTestServer()

    @After
    fun stop() = server.stop()

    @Test
    fun audioPlaysAndReportsItsState() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(PlaybackService::class.java).create()
        val component = ComponentName(app, PlaybackService::class.java)
        // Without this registration, binding with the session interface action would not reach the
        // created service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component),
            component,
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        )
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = PlaybackControlsFragment()
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val reported = mutableListOf<PlaybackData>()
        // it!! fails the test if the listener ever reports null.
        fragment.setPlaybackListener { reported.add(it!!) }

        val audio = Audio("1", "Radio", "En vivo", "${server.base}/a.wav", null)
        fragment.load(audio, true)
        // load has only sent a start request; running startCommand with that captured intent
        // delivers it to the service.
        service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 1)

        assertTrue(MediaTestServer.runUntil { reported.any { it.state == PlaybackStateCompat.STATE_PLAYING } })
        assertEquals("Radio", reported.last().currentAudio?.title)
    }
}
