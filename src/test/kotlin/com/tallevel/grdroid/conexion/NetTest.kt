/*
 * Robolectric tests for Net and JsonDownloader against a local HTTP server started before each
 * test and stopped after it. /alta decodes the posted form and answers XML that echoes the Email
 * value, and /lista answers a bare JSON array. The tests check XML parsing and completion or
 * failure reports, and that array responses end up wrapped under the key array.
 */
package com.tallevel.grdroid.conexion

import com.tallevel.waitFor
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.util.Xml
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.utilerias.InfoGR
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetTest {
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Echoes the posted form's email inside a newsletter-style answer.
        server.createContext("/alta") { ex ->
            val form = URLDecoder.decode(ex.requestBody.readBytes().decodeToString(), "UTF-8")
            val xml = "<respuesta><resultado>true</resultado><msg>${form.substringAfter("Email=")}</msg></respuesta>"
            // A length of 0 selects chunked transfer, so the body can be written without knowing
            // its size.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(xml.toByteArray()) }
        }
        server.createContext("/lista") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("[{\"id\":1},{\"id\":2}]".toByteArray()) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun downloadXmlPostsTheFormAndParsesTheAnswerThenReportsFailures() {
        val values = ContentValues()
        val eventos = mutableListOf<String>()
        val listener = object : DownloadListener {
            override fun onXMLReady(success: Boolean) { eventos.add("xml $success") }
            override fun notifyDownloadFinished(request: Int) { eventos.add("fin $request") }
        }
        Net.downloadXML("$base/alta", Xml.Encoding.UTF_8, BasicContentHandler(values),
            Net.buildContentValues("IdCanal", 3, "Email", "a@b.mx"), null, listener)
        // waitFor idles the main looper, where both listener calls arrive, until two events are
        // recorded or 5 s pass.
        waitFor { eventos.size == 2 }
        assertEquals(listOf("xml true", "fin ${DownloadListener.COMPLETED}"), eventos)
        // The handler stores each element's text under its tag name, so resultado and msg become
        // keys.
        assertEquals("true", values.getAsString("resultado"))
        assertEquals("a@b.mx", values.getAsString("msg"))

        eventos.clear()
        // No context matches this path, so HttpServer answers 404 and the listener gets false and
        // then FAILED.
        Net.downloadXML("$base/no-existe", Xml.Encoding.UTF_8, BasicContentHandler(ContentValues()), listener)
        waitFor { eventos.size == 2 }
        assertEquals(listOf("xml false", "fin ${DownloadListener.FAILED}"), eventos)
    }

    @Test
    fun jsonArraysArriveWrappedUnderArray() {
        val json = JSONObject()
        // The synchronous call fills the given JSONObject with the top-level array under array, so
        // index 1 holds id 2.
        assertEquals(true, Net.downloadSyncJSON("$base/lista", null, json))
        assertEquals(2, json.getJSONArray("array").getJSONObject(1).getInt("id"))

        // As MyApplicationContext does: the default agent reads http.agent, which Robolectric leaves unset.
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        HttpClient.setUserAgentFactory { InfoGR.getUserAgent(ctx) }
        var recibido: Map<String, Any?>? = null
        // The callback's second argument is a map whose KEY_JSON_RESPONSE entry holds the same
        // wrapped object.
        JsonDownloader().async("$base/lista") { _, data -> recibido = data }
        waitFor { recibido != null }
        assertEquals(2, (recibido!![JsonDownloader.KEY_JSON_RESPONSE] as JSONObject).getJSONArray("array").length())
    }
}
