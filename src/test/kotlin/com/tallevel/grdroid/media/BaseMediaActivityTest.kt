package com.tallevel.grdroid.media

import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.R
import com.tallevel.noticiasplay.activities.MediaActivity
import com.tallevel.noticiasplay.objects.ArticuloVideo
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseMediaActivityTest {

    @Test
    fun aServedVideoPlaysInMediaActivityAndTheDiscoverListOpensAnother() {
        val from = Robolectric.setupActivity(AppCompatActivity::class.java)
        val video = NewsServerStub.feed(from, 1).first { it is ArticuloVideo } as ArticuloVideo
        Utils.open(from, video, null, 1)
        val act = Robolectric.buildActivity(MediaActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()

        val player = { (act.findViewById<ViewGroup>(R.id.frame_player_container).getChildAt(0) as? PlayerView)?.player }
        val playing = { player()?.currentMediaItem?.localConfiguration?.uri.toString() }
        // The served file is played to its end (1 s of audio), with no error.
        assertTrue(MediaTestServer.runUntil { player()?.playbackState == Player.STATE_ENDED })
        assertEquals(video.videoUrl, playing())
        assertNull(player()!!.playerError)

        // The discover list shows the stand-in's other video; a tap plays it.
        val rv = act.findViewById<RecyclerView>(R.id.rv_discover)
        assertTrue(MediaTestServer.runUntil { rv.adapter?.itemCount == 1 })
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 1000)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Noticiero estelar"), texts(row))
        row.performClick()
        assertTrue(MediaTestServer.runUntil { playing().endsWith("/video1014.wav") && player()?.playbackState == Player.STATE_ENDED })
        assertNull(player()!!.playerError)
    }
}
