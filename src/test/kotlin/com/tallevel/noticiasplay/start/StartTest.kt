/*
 * Drives the app under Robolectric from SplashActivity to the home cover through StartApp, then
 * exercises the cover: opening an article, search and its section filter, the left sections menu,
 * videos, deep links and the right menu. toCover runs startToMain, passes the start dialogs and
 * waits until TITULO shows in the cover list. Every later step goes through StartApp.perform and
 * follow, which run the main looper and switch to any activity started in the meantime. until
 * polls for up to a minute and returns whichever activity is current, so each test asserts again
 * after it rather than relying on the wait.
 */
package com.tallevel.noticiasplay.start

import android.app.Activity
import android.content.DialogInterface
import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.dialogs.SeccionesDialog
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.fragments.SearchFragment
import com.tallevel.noticiasplay.fragments.SeccionesDialogAction
import com.tallevel.noticiasplay.search.ui.SearchViewModel
import com.tallevel.noticiasplay.utilities.Config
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
class StartTest {

    @Test
    fun splashOpensTheHomeCoverAndATappedArticleOpensInDetail() {
        val cover = toCover()
        assertTrue(cover is MainActivity)
        assertTrue(TITULO in texts(cover.findViewById(R.id.recycler_test)))
        // perform taps the first view or Compose node showing the title, and following the looper
        // picks up the DetailActivity that the tap starts.
        val detail = until(StartApp.perform(cover, "tap:$TITULO")) { it is DetailActivity && TITULO in texts(it.window.decorView) }
        assertTrue(detail is DetailActivity)
    }

    @Test
    fun searchFromTheCoverListsTheServedMatches() {
        // The showcase cancel button is tapped first, then the search button. perform returns the
        // activity current after each step, still MainActivity here, which makes the cast hold.
        val main = StartApp.perform(StartApp.perform(toCover(), "tap:btnCancelarShowcase"), "tap:btnSearchFromSection") as FragmentActivity
        val search = main.supportFragmentManager.findFragmentByTag(SearchFragment.TAG) as SearchFragment
        // The query is set on the activity-scoped SearchViewModel before executeSearch runs the
        // search.
        ViewModelProvider(main)[SearchViewModel::class.java].updateSearchQuery("presupuesto")
        search.executeSearch()
        until(main) { TITULO in texts(search.view) }
        assertTrue(TITULO in texts(search.view))
    }

    @Test
    fun theSectionFilterNarrowsTheSearchToThePickedSection() {
        val main = StartApp.perform(StartApp.perform(toCover(), "tap:btnCancelarShowcase"), "tap:btnSearchFromSection") as FragmentActivity
        val search = main.supportFragmentManager.findFragmentByTag(SearchFragment.TAG) as SearchFragment
        SeccionesDialogAction(search).invoke()
        // Half a second of looper time lets the dialog fragment's transaction run, so
        // findFragmentByTag can find it.
        StartApp.follow(main, 500)
        val dialog = (search.childFragmentManager.findFragmentByTag(SeccionesDialog::class.java.name) as SeccionesDialog).dialog as AlertDialog
        val secciones = (0 until dialog.listView.count).map { dialog.listView.adapter.getItem(it).toString() }
        // The first three rows are expected in the order the sections are served.
        assertEquals(listOf("Nacional", "Deportes", "Opinión"), secciones.take(3))
        // performItemClick with a null view selects the row by its position, and the positive
        // button then applies the choice.
        dialog.listView.performItemClick(null, secciones.indexOf("Deportes"), 0)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        StartApp.follow(main, 500)
        ViewModelProvider(main)[SearchViewModel::class.java].updateSearchQuery("final")
        search.executeSearch()
        val resultados = { texts(search.requireView().findViewById(R.id.rvSearchResults)) }
        until(main) { "El equipo local gana la final en penales" in resultados() }
        assertTrue("El equipo local gana la final en penales" in resultados())
        // This second title also contains "final", so its absence shows the results were narrowed
        // by the picked section and not only by the query text.
        assertTrue("La final en fotos" !in resultados())
    }

    @Test
    fun theLeftMenuListsTheSectionsAndAChosenOneLoadsItsCover() {
        val main = StartApp.perform(StartApp.perform(toCover(), "tap:btnCancelarShowcase"), "tap:btnSecciones")
        val menu = main.findViewById<RecyclerView>(R.id.recyclerMenu)
        // Only the rows the RecyclerView has laid out are read. The first four are expected to be
        // the header, the cover and two sections.
        val filas = (0 until menu.childCount).map { menu.getChildAt(it) as TextView }
        assertEquals(listOf("NOTICIAS", "Portada", "Nacional", "Deportes"), filas.take(4).map { it.text.toString() })
        filas.first { it.text == "Deportes" }.performClick()
        val cover = until(main) { "El equipo local gana la final en penales" in texts(it.findViewById(R.id.main_frame)) }
        // The frame must show both the section heading and that section's article.
        assertTrue(texts(cover.findViewById(R.id.main_frame)).containsAll(listOf("Sección Deportes", "El equipo local gana la final en penales")))
    }

    @Test
    fun videosOpensTheVideoCoverAndItsSectionsMenuAVideoSection() {
        val main = StartApp.perform(StartApp.perform(toCover(), "tap:btnCancelarShowcase"), "tap:btnVideos") as FragmentActivity
        until(main) { "Noticiero estelar" in texts(it.findViewById(R.id.main_frame)) }
        // The video cover is expected to be shown by the same PortadaFragment class as the news
        // cover.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.main_frame) is PortadaFragment)
        assertTrue("Así se vivió la marcha por el agua" in texts(main.findViewById(R.id.main_frame)))
        // "Noticiero" is matched exactly against the texts of the sections menu rows.
        StartApp.perform(StartApp.perform(main, "tap:btnSecciones"), "tap:Noticiero")
        until(main) { "Sección Noticiero" in texts(it.findViewById(R.id.main_frame)) }
        assertTrue("Noticiero estelar" in texts(main.findViewById(R.id.main_frame)))
    }

    @Test
    fun aDeepLinkOpensItsArticleAListedOneGoesToTheBrowserOneWithoutIdIsIgnored() {
        toCover()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val web = app.getString(R.string.website)
        // Each link builds a new MainActivity from an ACTION_VIEW intent that carries the URI.
        fun link(uri: String) = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get()
        link("noticiasplay://nota")
        // A nota link without an id or url must start no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        val listada = Uri.parse("$web/app.html")
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, listada),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.navegador"; name = "Navegador" } })
        link(listada.toString())
        assertEquals(listada, shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data)
        // An article by its id and by its web address.
        for (uri in listOf("noticiasplay://nota?id=1001", "noticiasplay://nota?url=$web/articulo/1001")) {
            val detail = until(link(uri)) { it is DetailActivity && TITULO in texts(it.window.decorView) }
            assertTrue(uri, detail is DetailActivity && TITULO in texts(detail.window.decorView))
        }
        // With no listed addresses, a link still opens its article.
        Utils.getDataManager(app).saveConfig(Config.URLS_CON_DESC, "", true)
        val sinLista = until(link("noticiasplay://nota?id=1001")) { it is DetailActivity && TITULO in texts(it.window.decorView) }
        assertTrue(sinLista is DetailActivity)
    }

    @Test
    fun backFromContentTheRightMenuLoadsByClassNameReturnsToTheCover() {
        val main = StartApp.perform(StartApp.perform(toCover(), "tap:btnCancelarShowcase"), "tap:btnUtilerias")
        // The drawer slides in only as frames are drawn, which the host here doesn't do: its row is clicked as it stands.
        main.findViewById<ViewGroup>(R.id.rv_right_menu).children.first { "Lo más reciente" in texts(it) }.findViewById<View>(R.id.mainContainerRightMenu).performClick()
        // The frame's texts are read again on each call, because the frame's content changes after
        // the tap and again after back.
        val frame = { texts(main.findViewById(R.id.main_frame)) }
        until(main) { "Lo + reciente" in frame() }
        assertTrue("Lo + reciente" in frame())
        // perform runs the looper for two seconds after back, and the next check relies on the
        // cover being restored within that time.
        StartApp.perform(main, "back")
        assertTrue(TITULO in frame())
    }

    /**
     * Waits up to the shared 60-second limit for TITULO to show in the cover list.
     */
    private fun toCover(): Activity =
        until(StartApp.pastStartDialogs(StartApp.startToMain())) { TITULO in texts(it.findViewById(R.id.recycler_test)) }

    /**
     * Every wait in these tests gets the same limit of 60 seconds of real time.
     */
    private fun until(start: Activity, done: (Activity) -> Boolean) = StartApp.until(start, 60_000, done)

    companion object {
        // The tests expect this article to be reached with id 1001, both from the cover and
        // through deep links.
        const val TITULO = "Aprueban presupuesto para ampliar el transporte público"
    }
}
