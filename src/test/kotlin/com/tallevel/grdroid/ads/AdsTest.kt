/*
 * Robolectric tests for the ad layer on a 360x640 dp xhdpi screen. A helper builds an in-memory
 * SQLite database with the ad config, catalog and default keyword tables, parses sample JSON, and
 * stores it through AdConfigDAO. The first two tests read configs back by position and check the
 * closing interval; the third serves a web ad from a local HTTP server and waits on the main
 * looper for its callbacks.
 */
package com.tallevel.grdroid.ads

import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AdsTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    private fun dao(): AdConfigDAO {
        // A null path gives an in-memory database, so each test starts empty and leaves no file
        // behind.
        val db = SQLiteDatabase.create(null)
        AdConfigTable.onCreate(db)
        NexusCatalogTable.onCreate(db, false)
        DefaultKeywordsTable.onCreate(db, false)
        val dao = AdConfigDAO(db, false)
        val configs = ArrayList<AdConfigParser.AdvertisementPlacement>()
        // Four entries are parsed, the last without a posicion, and the size check below expects
        // only three to be kept.
        assertTrue(AdConfigParser(configs).parse(JSONObject("""{"array":[
            {"posicion":"splash","adType":0,"url":"http://127.0.0.1/ad","tiempo":5,"siempreVisible":1,"height":50,"intervalo":30},
            {"posicion":"impresa","adType":0,"adBrowseOut":1},{"posicion":"portadas","url":"http://127.0.0.1/ad","adShowAlways":1},{"adType":1}]}""")))
        val catalogo = ArrayList<NexusCatalogParser.AdvertisementNexus>()
        val placements = ArrayList<AdConfigParser.AdvertisementPlacement>()
        val checksum = StringBuilder()
        NexusCatalogParser(catalogo, placements, checksum).parse(JSONObject("""{"checksum":"c1",
            "catalogo":[{"keyword":"dep","placements":["p1","p2"]},{"keyword":"gen","default":1,"placements":["p3"]}],
            "placements":[{"id":"p1","width":320,"height":50},{"id":"p2","width":728,"height":90},{"id":"p3","width":300,"height":250,"topPadding":10}]}"""))
        assertEquals("c1", checksum.toString())
        assertEquals(3, configs.size)
        assertTrue(dao.saveAdConfigs(configs) && dao.saveNexusCatalog(catalogo, placements, "1"))
        return dao
    }

    @Test
    fun adConfigsReadBackByPositionWithTheCatalogPlacementsOfTheirKeywords() {
        val dao = dao()
        assertTrue(dao.hasAdConfigs() && dao.hasPlacements())
        val splash = dao.getConfig("splash")
        assertEquals("http://127.0.0.1/ad", splash.url)
        assertEquals(5, splash.tiempo)
        assertTrue(splash.isSiempreVisible)
        // A height of 50 at xhdpi's density of 2 gives 100 pixels.
        assertEquals(100, splash.getAdContainerHeight(ctx))

        val impresa = dao.getConfig(arrayOf("dep"), null, 1, "0", "impresa")
        assertEquals(1, impresa.adType)
        assertEquals(1, impresa.adBrowseOut)
        assertEquals(listOf("p1", "p2"), impresa.arrPlacements.map { it.id })
        assertEquals("p1", impresa.getPlacement(ctx)!!.id)
        // Keywords with no placements fall back to the catalogue's default keywords.
        val sinIds = dao.getConfig(arrayOf("", null, ""), null, 1, "0", "impresa")
        // Only p3, the placement of the default keyword gen, has topPadding 10, so this shows the
        // fallback picked it.
        assertEquals(10, sinIds.getPlacement(ctx)!!.topPadding)
        // A position never saved yields a config that shows no ad.
        assertFalse(dao.getConfig("nada").shouldShowAd(null, false))
    }

    @Test
    fun aClosedAdStaysHiddenForItsIntervalUnlessShownAlways() {
        val dao = dao()
        assertTrue(dao.getConfig("splash").shouldShowAd(null, false))
        // A close time of now falls inside the 30-minute intervalo, which hides the ad; a time 31
        // minutes back is past it, so the ad shows again.
        assertTrue(dao.saveTimestamp("splash", System.currentTimeMillis()))
        assertFalse(dao.getConfig("splash").shouldShowAd(null, false))
        dao.saveTimestamp("splash", System.currentTimeMillis() - 31 * 60000L)
        assertTrue(dao.getConfig("splash").shouldShowAd(null, false))
        // portadas has adShowAlways, so a close time of now does not hide it.
        dao.saveTimestamp("portadas", System.currentTimeMillis())
        assertTrue(dao.getConfig("portadas").shouldShowAd(null, false))
        // A Nexus slot needs a placement for the screen.
        assertFalse(dao.getConfig("portadas").shouldShowAd(null, true))
    }

    @Test
    fun webAdShowsThePageItsUrlServes() {
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/ad.html") { ex ->
            val body = """<html><head><meta name="ad.size" content="width=320,height=50"></head><body>Anuncio</body></html>""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val url = "http://127.0.0.1:${server.address.port}/ad.html"
            val avisos = ArrayList<String>()
            val ad = Advertisement.getInstance(ctx, url, AdConfig(), object : ADListener {
                override fun onADSuccess(advert: BaseAdvertisement) { avisos.add("success") }
                override fun refreshView(advert: BaseAdvertisement) { avisos.add("refresh ${advert.htmlWidth}x${advert.htmlHeight}") }
            }, "", false, CustomBaseWebViewClient())
            val limite = System.currentTimeMillis() + 5000
            // Callbacks arrive through the main looper, which Robolectric runs only when idled, so
            // the loop idles it until both arrive or 5 s pass.
            while (avisos.size < 2 && System.currentTimeMillis() < limite) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(listOf("success", "refresh 320x50"), avisos)
            // The shadow records the last loadDataWithBaseURL call, showing the page was fetched
            // and loaded as data with its own URL as base.
            val cargada = shadowOf(ad.getChildAt(0) as WebView).lastLoadDataWithBaseURL
            assertEquals(url, cargada.baseUrl)
            assertTrue(cargada.data.contains("Anuncio"))
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
