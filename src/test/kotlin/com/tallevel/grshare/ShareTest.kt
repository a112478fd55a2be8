/*
 * Runs the share flow against one local HTTP server: /share.xml gives the share config, /ws turns
 * the posted tipowss path into a page URL, and /email records the posted form. The article test
 * follows Share.share through ComunidadesActivity to the chooser and the result callback; the
 * email test follows Share.shareBy through EmailActivity to the posted form. Both poll the main
 * looper because the HTTP calls finish off the main thread.
 */
package com.tallevel.grshare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.net.URLDecoder

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/share.xml") { ex ->
            val b = "<share><articulo><generic/></articulo><foto><email/></foto></share>".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        // The share service answers the URL of the posted share path.
        createContext("/ws") { ex ->
            val path = URLDecoder.decode(ex.requestBody.bufferedReader().readText(), "UTF-8")
                .split("&").first { it.startsWith("tipowss=") }.substringAfter("=")
            val b = "{\"url\":\"https://noticias.example$path\"}".toByteArray()
            ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
        }
        createContext("/email") { ex ->
            emailForm = URLDecoder.decode(ex.requestBody.bufferedReader().readText(), "UTF-8")
            // Length -1 sends no response body.
            ex.sendResponseHeaders(200, -1); ex.close()
        }
        start()
    }
    /**
     * Set on the server's handler thread and read on the test thread, hence volatile.
     */
    @Volatile
    private var emailForm: String? = null

    @After
    fun stop() = server.stop(0)

    @Test
    fun articleShareGivesIntentWithTextAndUrl() {
        val base = "http://127.0.0.1:${server.address.port}"
        val configs = ShareConfigs().apply { urlConfig = "$base/share.xml"; urlWs = "$base/ws"; configVersion = "share-test" }
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = Bundle().apply {
            putString("SHARE_TITLE", "Sube el dólar")
            // An empty SHARE_URL with a SHARE_TIPOWSS path makes the share get its URL from /ws,
            // as the chooser text below shows.
            putString("SHARE_URL", "")
            putString("SHARE_TIPOWSS", "/nota/42")
        }
        var completed = false
        Share.getInstance(configs, Keys()).share(act, content, 0, null, null) { completed = true }

        var popup: Intent? = null
        // Up to 200 rounds of 20 ms; continue moves to the next round while nothing has been
        // started for result.
        for (i in 0 until 200) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
            popup = shadowOf(act).nextStartedActivityForResult?.intent ?: continue
            break
        }
        val comunidades = Robolectric.buildActivity(ComunidadesActivity::class.java, popup).setup().get()
        val buttons = comunidades.findViewById<LinearLayout>(R.id.Share_lyt_controls)
        assertEquals(1, buttons.childCount)
        buttons.getChildAt(0).performClick()

        val chooser = shadowOf(comunidades).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The text is the title, a newline and the URL /ws built from the path.
        assertEquals("Sube el dólar\nhttps://noticias.example/nota/42", send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(comunidades.isFinishing)

        // Reporting RESULT_OK for REQUEST_SHARE returns true and runs the completion callback
        // given to share.
        assertTrue(Share.onActivityResult(Share.REQUEST_SHARE, Activity.RESULT_OK, null))
        assertTrue(completed)
    }

    @Test
    fun emailSharePostsTheFormToTheService() {
        val configs = ShareConfigs().apply { urlEmail = "http://127.0.0.1:${server.address.port}/email" }
        // Called only for its effect; the returned instance is not kept, and shareBy below is
        // called on Share itself.
        Share.getInstance(configs, Keys())
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        val content = Bundle().apply {
            putString("SHARE_TITLE", "Sube el dólar")
            putString("SHARE_URL", "https://noticias.example/nota/42")
        }
        Share.shareBy(act, content, 2)

        val email = Robolectric.buildActivity(EmailActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        email.findViewById<EditText>(R.id.edt_to).setText("ana@example.com")
        email.findViewById<EditText>(R.id.edt_from).setText("Ana")
        email.findViewById<View>(R.id.email_btn_send).performClick()

        // Waits up to about 4 s for EmailActivity to finish after the send.
        for (i in 0 until 200) {
            if (email.isFinishing) break
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(email.isFinishing)
        val form = emailForm!!
        // The form, decoded as a whole, must hold the recipient, the title as subject and the
        // shared URL.
        assertTrue(form, form.contains("toEmail=ana@example.com"))
        assertTrue(form, form.contains("subjectText=Sube el dólar"))
        assertTrue(form, form.contains("urlData=https://noticias.example/nota/42"))
    }
}
