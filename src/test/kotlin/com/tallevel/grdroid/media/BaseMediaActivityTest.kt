/*
 * Opens a served video article in MediaActivity the way the app does (Utils.open from a plain
 * activity, then MediaActivity built from the started intent) and checks playback, the discover
 * list and sharing. Every wait goes through MediaTestServer.runUntil, which advances the main
 * looper while the player works on its own threads.
 */
package com.tallevel.grdroid.media

import android.content.Intent
import android.view.View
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

    /** A served video article opened as the app opens it, with the served config stored. */
    private fun abre(): Pair<MediaActivity, ArticuloVideo> {
        // This started activity gives the context for loading config and feed, and its shadow
        // yields the intents it starts.
        val from = Robolectric.setupActivity(AppCompatActivity::class.java)
        NewsServerStub.loadConfig(from)
        // Takes the first ArticuloVideo of feed page 1; first throws if the page has none.
        val video = NewsServerStub.feed(from, 1).first { it is ArticuloVideo } as ArticuloVideo
        Utils.open(from, video, null, 1)
        return Robolectric.buildActivity(MediaActivity::class.java, shadowOf(from).nextStartedActivity).setup().get() to video
    }

    @Test
    fun aServedVideoPlaysInMediaActivityAndTheDiscoverListOpensAnother() {
        val (act, video) = abre()

        // Looked up again on each call, because the PlayerView is the container's first child only
        // once MediaActivity has added it; null until then.
        val player = { (act.findViewById<ViewGroup>(R.id.frame_player_container).getChildAt(0) as? PlayerView)?.player }
        // Before any item is loaded the safe calls give null and toString turns it into the text
        // "null", not a null value.
        val playing = { player()?.currentMediaItem?.localConfiguration?.uri.toString() }
        // The served file is played to its end (1 s of audio), with no error.
        assertTrue(MediaTestServer.runUntil { player()?.playbackState == Player.STATE_ENDED })
        assertEquals(video.videoUrl, playing())
        assertNull(player()!!.playerError)

        // The discover list shows the stand-in's other video; a tap plays it.
        val rv = act.findViewById<RecyclerView>(R.id.rv_discover)
        assertTrue(MediaTestServer.runUntil { rv.adapter?.itemCount == 1 })
        // Without a measure and layout pass the RecyclerView has no bound rows and
        // findViewHolderForAdapterPosition would return null.
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 1000)
        val row = rv.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(listOf("Noticiero estelar"), texts(row))
        row.performClick()
        // After the tap the current item's URI must end in /video1014.wav and that item must also
        // play to its end.
        assertTrue(MediaTestServer.runUntil { playing().endsWith("/video1014.wav") && player()?.playbackState == Player.STATE_ENDED })
        assertNull(player()!!.playerError)
    }

    @Test
    fun sharingAVideoToAnyAppSendsThePageTheShareServiceGives() {
        val (act, video) = abre()
        val all = act.findViewById<View>(R.id.btn_share_all)
        assertEquals(View.VISIBLE, all.visibility)
        all.performClick()
        var sent: Intent? = null
        // The chooser is started asynchronously, so the test polls the activity's shadow; sent
        // keeps the first non-null intent.
        assertTrue(MediaTestServer.runUntil { sent = shadowOf(act).nextStartedActivity; sent != null })
        // The chooser wraps the send intent in EXTRA_INTENT; its text must contain the base URL,
        // /web/videolocal/ and the video's id.
        val texto = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(texto, texto.contains(NewsServerStub.base + "/web/videolocal/" + video.id))
    }
}
