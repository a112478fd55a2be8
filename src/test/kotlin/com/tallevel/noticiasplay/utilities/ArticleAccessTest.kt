/*
 * Checks when an article opens: either by its free flag, or through a trial granted by an
 * experience that a local HTTP server serves. The server answers /acceso with XML holding the
 * current userType and /exp with one experience. It runs on a free port and is stopped after each
 * test.
 */
package com.tallevel.noticiasplay.utilities

import com.tallevel.waitFor
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ConfigParams
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.noticiasplay.objects.ArticuloBase
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArticleAccessTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    /**
     * The /acceso handler reads this on each request, so setting it before revalidating changes
     * the userType of the next answer.
     */
    private var userType = "0"

    @Before
    fun start() {
        Cierre.recuperarDatosSuscripcion(ctx)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/acceso") { ex ->
            val xml = "<acceso><userType>$userType</userType><status>0</status></acceso>"
            // Length 0 makes HttpServer send a chunked body of any length.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(xml.toByteArray()) }
        }
        server.createContext("/exp") { ex ->
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write("{\"experiencias\":[{\"tipo\":1,\"contenido\":\"1\",\"periodo\":30,\"cantidad\":2}]}".toByteArray()) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun articulo(id: Int, tipo: Int, libre: Int) = ArticuloBase.createArticle(tipo).apply {
        this.id = id
        this.libre = libre
    }

    @Test
    fun aClosedArticleStaysClosedForAReaderWhoIsNotASubscriberAndOpensWhenFree() {
        assertFalse(articulo(1, 1, 0).isOpen(ctx))
        assertTrue(articulo(1, 1, 1).isOpen(ctx))
    }

    @Test
    fun onlyARegisteredReaderGetsTrialArticlesAndOnlyAsManyAsTheExperienceGives() {
        val base = "http://127.0.0.1:${server.address.port}"
        GRDroid.setConfigParams(ctx, ConfigParams().apply { urlAppExperience = "$base/exp"; urlValidaAccesoGPS = "$base/acceso" })
        // Waiting for AppExpMgr keeps the checks from running before the experience exists.
        waitFor { AppExpMgr.get() != null }
        assertFalse("anónimo", articulo(1, 1, 0).isOpen(ctx))

        userType = "3"
        // Revalidation is asynchronous, so the test polls the stored credentials until they show
        // userType 3.
        CierreApp.validarAccesoAsync(ctx, false)
        waitFor { Cierre.getCredentials(ctx).userType == 3 }
        // The served cantidad is 2. Ids 1 and 2 take the two places and id 3 gets none, while id
        // 1, already counted, opens again within the period.
        assertTrue(articulo(1, 1, 0).isOpen(ctx))
        assertTrue(articulo(2, 1, 0).isOpen(ctx))
        assertFalse("sin lugar en la prueba", articulo(3, 1, 0).isOpen(ctx))
        assertTrue("ya abierto en el periodo", articulo(1, 1, 0).isOpen(ctx))
        assertFalse("sin experiencia para galerías", articulo(4, 3, 0).isOpen(ctx))
    }
}
