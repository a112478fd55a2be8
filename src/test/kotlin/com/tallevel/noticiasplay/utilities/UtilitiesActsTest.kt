/*
 * Exercises four helpers. ExtrasHandler stores a gallery by key, HTMLCustom turns HTML tables into
 * table views, DownloadAudio saves or fails a download from a local HTTP server, and
 * Utils.sendUserData shares log files. Each test builds its own inputs, and the download test
 * starts and stops its own server.
 */
package com.tallevel.noticiasplay.utilities

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.noticiasplay.objects.Galeria
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import com.tallevel.grdroid.log.Log
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.widget.TableRow
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UtilitiesActsTest {

    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun extrasHandlerPassesAGalleryThroughAFileAndKeepsCallersApart() {
        val galeria = Galeria().apply { titulo = "Fotos" }
        // The key from one handler reads the Galeria back through a new handler, so the stored
        // value outlives the instance that saved it.
        val key = ExtrasHandler(ctx, Galeria::class.java).save(galeria)
        assertEquals("Fotos", ExtrasHandler(ctx, Galeria::class.java)[key]!!.titulo)

        // The static form keys entries by both key and caller name. The same key under another
        // name gives null, and clear with the name then drops the entry.
        val k = ExtrasHandler.save<java.io.Serializable?>(galeria, "DetailActivity")
        assertNull(ExtrasHandler.get(k, "GalleryActivity"))
        assertEquals(galeria, ExtrasHandler.get(k, "DetailActivity"))
        ExtrasHandler.clear("DetailActivity")
        assertNull(ExtrasHandler.get(k, "DetailActivity"))

        // clear(ctx) also removes what the context-based handler saved, so the first key then
        // reads null.
        ExtrasHandler.clear(ctx)
        assertNull(ExtrasHandler(ctx, Galeria::class.java)[key])
    }

    @Test
    fun htmlTablesBecomeOneTableLayoutEach() {
        // The input has mixed-case tags, a header cell and text between the tables. Two tables are
        // expected: the first has two rows, and its second row's second cell reads 30.
        val html = "<p>a</p><TABLE><tr><th>Equipo</th><td>Pts</td></tr><tr><td>Rayados</td><td>30</td></tr></TABLE>x<table><tr><td>1</td></tr></table>"
        val tablas = HTMLCustom.tableFromHtml(ctx, html, 14f)
        assertEquals(2, tablas.size)
        assertEquals(2, tablas[0].childCount)
        val fila = tablas[0].getChildAt(1) as TableRow
        assertEquals("30", (fila.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun downloadAudioWritesTheFileOrReportsFailure() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The fixed length 3 matches the bytes written; the 404 answer with -1 sends no body.
        server.createContext("/a.mp3") { ex -> ex.sendResponseHeaders(200, 3); ex.responseBody.use { it.write(byteArrayOf(1, 2, 3)) } }
        server.createContext("/no.mp3") { ex -> ex.sendResponseHeaders(404, -1); ex.close() }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val results = mutableListOf<Boolean>()
            val listener = object : DownloadListener {
                override fun onXMLReady(success: Boolean) { results.add(success) }
            }
            // The a folder is not created here, so the successful download must make it.
            val ok = File(ctx.cacheDir, "a/ok.dat")
            val bad = File(ctx.cacheDir, "a/bad.dat")
            DownloadAudio("$base/a.mp3", ok.path, listener).start()
            DownloadAudio("$base/no.mp3", bad.path, listener).start()
            val end = System.currentTimeMillis() + 5000
            // Polls for up to 5 s, idling the main looper each round in case the listener is
            // called through it.
            while (results.size < 2 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper(); Thread.sleep(20)
            }
            // Comparing sets ignores which download finishes first.
            assertEquals(setOf(true, false), results.toSet())
            assertEquals(3L, ok.length())
            assertFalse(bad.exists())
            assertTrue(ok.exists())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sendUserDataAttachesTheLogsThroughTheAppsFileProvider() {
        Log.initDirectory(ctx)
        Log.setEnableLogToFile(true)
        Log.logToFile("hola")
        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } }
        // Registers a fake mail app for ACTION_SEND_MULTIPLE, the intent the chooser is expected
        // to wrap.
        shadowOf(ctx.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND_MULTIPLE), mail)
        val activity = Robolectric.setupActivity(Activity::class.java)
        Utils.sendUserData(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        val uris = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.tallevel.noticiasplay.fileprovider", uris.single().authority)
    }
}
