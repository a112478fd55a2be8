package com.tallevel.grdroid.media

import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.R
import com.tallevel.grdroid.objects.MediaConfigs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's player stands in the knot of files that don't compile yet: a plain subclass here. */
class TestPlayer : NewspaperVideoPlayer() {
    override val mediaConfigs = MediaConfigs().apply { idApp = "12" }
    override val enableCustomUi = false
    override val origin = "https://noticias.example"
    override fun onWebViewReady(webView: WebView) {}
    override fun sendGRCxenseHit(video: Video) {}
    override fun share(tipo: Int, video: Video?, mc: MediaConfigs?) {}
    override suspend fun getAdTagUrl(idVideo: Int, section: String) = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadVideo()
    }
}

@RunWith(RobolectricTestRunner::class)
class BaseMediaActivityTest {
    private val discover = """<videos>
        <video><idVideo>2</idVideo><titulo>Segundo</titulo><urlVideo>/b.mp4</urlVideo><tipoVideo>0</tipoVideo></video>
        <video><idVideo>3</idVideo><titulo>Tercero</titulo><providerIdVideo>abc</providerIdVideo><tipoVideo>3</tipoVideo></video>
        </videos>"""
    private val server = MediaTestServer(mapOf("/discover/12" to discover))

    @After
    fun stop() = server.stop()

    @Test
    fun videoPlaysOnExoPlayerAndDiscoverListIsShown() {
        val video = Video().apply {
            setIdVideo(1)
            setTipoVideo(MediaVideo.TYPE_LOCAL)
            setUrlVideo("${server.base}/a.wav")
            setUrlDiscover("${server.base}/discover/[IDAPP]")
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), TestPlayer::class.java).putExtra(BaseMediaActivity.KEY_VIDEO, video)
        val act = Robolectric.buildActivity(TestPlayer::class.java, intent).setup().get()

        val rv = act.findViewById<RecyclerView>(R.id.rv_discover)
        val player = { (act.findViewById<android.view.ViewGroup>(R.id.frame_player_container).getChildAt(0) as? PlayerView)?.player }
        // Played from the local URL to its end (1 s of audio), with no error.
        assertTrue(MediaTestServer.runUntil { player()?.playbackState == Player.STATE_ENDED })
        assertNull(player()!!.playerError)
        assertEquals(1000L, player()!!.duration)
        assertTrue(MediaTestServer.runUntil { rv.adapter?.itemCount == 2 })
        rv.measure(0, 0)
        rv.layout(0, 0, 1000, 1000)
        assertEquals("Segundo", rv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.txt_discover).text)
    }
}
