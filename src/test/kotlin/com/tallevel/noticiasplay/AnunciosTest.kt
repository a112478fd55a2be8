/*
 * Tests ad handling across storage, profile preferences and views. Ad configs reach
 * DataBaseManager either parsed from a section feed by ArticuloParser or written by guardaNexus as
 * Nexus configs with a catalogue; StartupAds, PortadaListAdapter and the start-up screens then
 * read them. One test drives the app from the splash to the cover and the print edition through
 * StartApp, which waits for conditions with timeouts. The qualifiers fix density at xhdpi (2.0),
 * which the ad-height check depends on.
 */
package com.tallevel.noticiasplay

import android.app.Activity
import android.content.ContentValues
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdConfigParser
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.NexusCatalogParser
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.adapters.PortadaAdapter
import com.tallevel.noticiasplay.adapters.PortadaListAdapter
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.Anuncio
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.splash.StartupAds
import com.tallevel.noticiasplay.start.StartApp
import com.tallevel.noticiasplay.start.StartTest
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import com.tallevel.waitFor
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AnunciosTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Nexus configs (keyword "k") for the positions, and a catalogue that gives "k" a 320x50 placement. */
    private fun guardaNexus(dbm: DataBaseManager, vararg posiciones: String) {
        val configs = ArrayList<AdConfigParser.AdvertisementPlacement>()
        AdConfigParser(configs).parse(JSONObject().put("array", JSONArray(posiciones.map { JSONObject("""{"posicion":"$it","adType":1,"arrNexusIndex":["k"]}""") })))
        val catalogo = ArrayList<NexusCatalogParser.AdvertisementNexus>()
        val placements = ArrayList<AdConfigParser.AdvertisementPlacement>()
        NexusCatalogParser(catalogo, placements, StringBuilder()).parse(JSONObject(
            """{"catalogo":[{"keyword":"k","placements":["p1"]}],"placements":[{"id":"p1","width":320,"height":50}]}"""))
        // Fails the test at once if either save reports failure.
        assertTrue(dbm.saveAdConfigs(configs) && dbm.saveNexusCatalog(catalogo, placements, "0"))
    }

    @Test
    fun sectionFeedAdConfigsReplaceTheSectionsConfigsAndReadBackPerSection() {
        val dbm = DataBaseManager(ctx)
        // emergente has two Nexus keys and two top paddings given as strings; arco only sets
        // adBrowseOut.
        val feed = JSONObject("""{"anuncios":[{"posicion":"emergente","adType":1,"arrNexusIndex":["dep","gen"],"arrTopPadding":["10","20"]},
            {"posicion":"arco","adBrowseOut":1}],"elementos":[]}""")
        val adConfigs = ArrayList<AdConfig>()
        // A refresh parses into the list the section already holds: the feed's configs replace it.
        repeat(2) { ArticuloParser(ctx, null, ArrayList<Any>(), null, adConfigs, 5).parse(feed, null) }
        dbm.saveAdConfig(adConfigs, "5")
        // Sorted by posicion so the check does not depend on the order the database returns rows.
        val leidas = dbm.getAdConfigsSeccion("5").sortedBy { it.posicion }
        assertEquals(listOf("arco", "emergente"), leidas.map { it.posicion })
        assertEquals(1, leidas[0].adBrowseOut)
        assertEquals(listOf("dep", "gen"), leidas[1].arrNexusIndex.toList())
        // The string paddings come back as ints.
        assertEquals(listOf(10, 20), leidas[1].arrTopPadding.toList())
        // Configs saved for section 5 are not returned for section 6.
        assertTrue(dbm.getAdConfigsSeccion("6").isEmpty())
    }

    @Test
    fun subscriberProfilesTurnAdsOffThroughTheirPreferencesOthersAlwaysSeeThem() {
        val ads = StartupAds(DataBaseManager(ctx))
        // Turns all ads off for the subscriber profile.
        Utilities.setAdsConfTodosByProfile(ctx, "1")
        // Without credentials the profile is "3" (no subscription): the preferences don't count.
        assertTrue(Utils.showAdsByUserProfile(ctx, Utils.ADS_APLICACION))
        assertFalse(ads.mustSkipAds(ctx))

        CierreApp.updateCredentials(ctx, ValidaAcceso(ContentValues().apply { put("perfilSuscriptor", "1") }))
        // With profile 1 the all-ads preference applies and hides app ads.
        assertFalse(Utils.showAdsByUserProfile(ctx, Utils.ADS_APLICACION))
        Utilities.setAdsConfTodosByProfile(ctx, "0")
        assertTrue(Utils.showAdsByUserProfile(ctx, Utils.ADS_APLICACION))
        assertFalse(ads.mustSkipAds(ctx))
        // The start-up preference is separate from the all-ads one: start-up ads are skipped while
        // app ads still show.
        Utilities.setAdsConfArranqueByProfile(ctx, "1")
        assertTrue(ads.mustSkipAds(ctx))
        assertTrue(Utils.showAdsByUserProfile(ctx, Utils.ADS_APLICACION))
    }

    /** The page the web ad in the slot [id] of [a] loaded, if any. */
    private fun pagina(a: Activity, id: Int): String? =
        ((a.findViewById<ViewGroup>(id)?.getChildAt(0) as? Advertisement)?.getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.baseUrl }

    @Test
    fun servedAdsShowAtTheStartAndOnTheCoverAndTheEditionsNexusSlotHidesOnNoFill() {
        // The start-up web ad loads the stand-in's page in the splash, which opens the cover after it.
        val splash = StartApp.until(StartApp.startToMain(), 20_000) { pagina(it, R.id.Splash_lyt_adBtmContainer) != null }
        assertTrue(pagina(splash, R.id.Splash_lyt_adBtmContainer)!!.contains("/web/anuncio-arranque.html?"))
        // Waits up to 60 s past the start dialogs for the cover list to show StartTest.TITULO.
        var main = StartApp.until(StartApp.pastStartDialogs(splash), 60_000) { StartTest.TITULO in texts(it.findViewById(R.id.recycler_test)) }
        // Past the tutorial, scrolling the cover folds the app bar, which asks for the cover's web ad.
        main = StartApp.perform(main, "tap:btnCancelarShowcase")
        main.findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, false)
        main = StartApp.until(main, 20_000) { pagina(it, R.id.Portada_lyt_adContainer) != null }
        assertTrue(pagina(main, R.id.Portada_lyt_adContainer)!!.contains("/web/anuncio-portada.html?"))
        // The print edition's Nexus slot asks the AppNexus stand-in for its placement, gets no fill and hides.
        main = StartApp.perform(main, "tap:btnEdicionImpresa")
        val slot = StartApp.until(main, 20_000) { it.findViewById<View>(R.id.Impresa_lyt_adContainer)?.visibility == View.GONE }
            .findViewById<ViewGroup>(R.id.Impresa_lyt_adContainer)
        assertEquals(View.GONE, slot.visibility)
        // The Nexus height for the 320x50 placement is (50 + 24) dp at density 2.0, i.e. 148 px,
        // even while the slot is hidden.
        assertEquals(((50 + 24) * slot.resources.displayMetrics.density).toInt(), (slot.getChildAt(0) as AdvertisementNexus).getAdHeight(0))
    }

    @Test
    fun startupAdsWithNoFillLetTheStartGoOnWithoutWaiting() {
        val dbm = DataBaseManager(ctx)
        // Both start-up positions get the Nexus config with the 320x50 placement, and neither gets
        // a fill.
        guardaNexus(dbm, "splash", "flip")
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        act.setContentView(R.layout.activity_splash)
        var listos = false
        var abierta = false
        val ads = StartupAds(dbm).apply { adUpdateListener = StartupAds.AdUpdateListener { listos = true } }
        ads.load(act)
        // Blocks until the bottom ad has finished trying; with no fill it stays hidden.
        waitFor { ads.bottomAd.ready }
        assertFalse(ads.bottomAd.visible)
        // The flip ad got no fill either, so the splash is not told to wait for an ad.
        assertFalse(listos)
        // Nothing to wait for (the main looper's clock doesn't run on its own here).
        ads.finish(act) { abierta = true }
        waitFor { abierta }
        assertTrue(abierta)
    }

    @Test
    fun inFeedAdRowKeepsItsPlaceholderWhenTheNexusSlotGetsNoFill() {
        // Uses the data manager from Utils.getDataManager; the finally block empties its ad
        // configs even when an assertion fails.
        val dbm = Utils.getDataManager(ctx)
        guardaNexus(dbm, "portadas")
        try {
            val adapter = PortadaListAdapter(LayoutInflater.from(ctx), false, 5, null, null, null)
            // Item 1 is the Anuncio, which the adapter types as TYPE_ANUNCIO.
            adapter.swapData(listOf(Articulo().apply { titulo = "T" }, Anuncio()), null, false)
            assertEquals(PortadaAdapter.TYPE_ANUNCIO, adapter.getItemViewType(1))
            val holder = adapter.onCreateViewHolder(FrameLayout(ctx), PortadaAdapter.TYPE_ANUNCIO)
            adapter.onBindViewHolder(holder, 1)
            val fila = holder.itemView as android.view.ViewGroup
            // single() requires exactly one AdvertisementNexus among the row's direct children.
            val nexus = (0 until fila.childCount).map { fila.getChildAt(it) }.filterIsInstance<AdvertisementNexus>().single()
            // Idling the main looper lets the Nexus load run until it logs the message starting
            // with loadAppNexus() onAdFailed().
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(ShadowLog.getLogsForTag("AdvertisementNexus").any { it.msg.startsWith("loadAppNexus() onAdFailed()") })
            // After the failed load the placeholder image and the Nexus view are both still in the
            // row.
            assertEquals(fila, holder.img.parent)
            assertEquals(fila, nexus.parent)
        } finally {
            dbm.saveAdConfigs(emptyList())
        }
    }
}
