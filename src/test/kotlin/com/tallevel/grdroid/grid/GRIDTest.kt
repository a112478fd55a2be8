/*
 * Checks GRID fetching against a local HTTP server: the app posts a form with its installation id
 * as uniqueID, the server answers XML holding "G-" plus that id, and GRID stores it. A later fetch
 * with the server stopped still returns true and leaves the stored value unchanged.
 */
package com.tallevel.grdroid.grid

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GRIDTest {

    @Test
    fun gridIsObtainedFromTheServiceStoredAndKeptWhenTheServiceIsDown() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Hands out an id made from the installation id the app posts.
        server.createContext("/grid") { ex ->
            val form = ex.requestBody.readBytes().decodeToString().split("&")
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            // For installation id X the answer holds <grid>G-X</grid>, so the expected stored
            // value can be built from GRIDInstallation.id.
            val xml = "<?xml version=\"1.0\"?><respuesta><grid>G-${form["uniqueID"]}</grid></respuesta>"
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(xml.toByteArray()) }
        }
        server.start()
        // GRID reads the service URL from GRIDPreferences, so it is committed synchronously before
        // authGetSyncGRID runs; port 0 let the server pick a free port.
        GRIDPreferences.prefs(ctx).edit()
            .putString(GRIDPreferences.KEY_URL_GRID, "http://127.0.0.1:${server.address.port}/grid").commit()

        assertEquals("", GRID.getStoredGRID(ctx))
        assertTrue(GRID.authGetSyncGRID(ctx))
        assertEquals("G-" + GRIDInstallation.id(ctx), GRID.getStoredGRID(ctx))

        server.stop(0)
        assertTrue(GRID.authGetSyncGRID(ctx))
        assertEquals("G-" + GRIDInstallation.id(ctx), GRID.getStoredGRID(ctx))
    }
}
