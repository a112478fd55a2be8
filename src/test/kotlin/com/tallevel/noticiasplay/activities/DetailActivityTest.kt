/*
 * Drives DetailActivity in Robolectric from a reader opened by lector. lector loads
 * NewsServerStub's config and stores access credentials. It then has Utils.open launch article
 * 1007 from a plain AppCompatActivity and builds the reader from the intent that launch recorded.
 * One test taps the day/night button twice and checks that each recreated reader keeps the
 * article, pager position, link handling and saved preference. The other taps a share action and
 * reads the link out of the chooser intent. Content shows up only after setup returns, so every
 * check first polls with waitFor.
 */
package com.tallevel.noticiasplay.activities

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.content.res.Configuration
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.children
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.views.ExpandingFAB
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest {
    /**
     * Shared by NewsServerStub, CierreApp and the Prefs assertion, so all of them read and write
     * the same application's storage.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /** The reader opened from section 2's served feed at its article 1007, as a subscriber (navigation status 1). */
    private fun lector(): Pair<ActivityController<DetailActivity>, ArticuloBase> {
        NewsServerStub.loadConfig(app)
        // Stored before the reader is built, so DetailActivity sees this access status from its
        // first screen.
        CierreApp.updateCredentials(app, ValidaAcceso(ContentValues().apply { put("userType", "1"); put("status", "1") }))
        // A bare host whose only job is to start the reader: its shadow records the intent
        // Utils.open sends.
        val from = Robolectric.setupActivity(AppCompatActivity::class.java)
        // The cast throws ClassCastException if the feed holds any item that isn't an
        // ArticuloBase.
        val feed = NewsServerStub.feed(from, 2).map { it as ArticuloBase }
        // first throws NoSuchElementException if section 2's feed has no article with id 1007.
        val nota = feed.first { it.id == 1007 }
        // Passes the whole feed and section 2 along with the article; the pager check in the
        // night-mode test expects this article at index 2.
        Utils.open(from, nota, feed, 2)
        // nextStartedActivity pops the recorded intent, and setup runs create, start and resume on
        // it.
        val reader = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        waitFor { nota.titulo in texts(reader.get().window.decorView) }
        return reader to nota
    }

    @Test
    fun nightModeRecreatesTheReaderOnTheSameArticleAndASecondTapBringsDayBack() {
        // Activities left by earlier tests in this JVM are no part of this run: night mode recreates only this one's.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()
        val (reader, nota) = lector()
        // The first pass switches to night and the second back to day; each pass reads the current
        // instance, because the tap replaces it.
        listOf(true, false).forEach { noche ->
            val antes = reader.get()
            antes.findViewById<View>(R.id.day_night).performClick()
            // Waits both for a new instance and for its title, since reader.get() returns the
            // replacement only after recreation.
            waitFor { reader.get() !== antes && nota.titulo in texts(reader.get().window.decorView) }
            assertTrue(nota.titulo in texts(reader.get().window.decorView))
            assertEquals(2, reader.get().findViewById<ViewPager2>(R.id.PagerDetail_vp).currentItem)
            // Links in the text open when tapped.
            assertTrue(reader.get().findViewById<TextView>(R.id.Detail_txt_texto).movementMethod is LinkMovementMethod)
            // The mask keeps only the night bits, dropping size and type bits from uiMode.
            val uiMode = reader.get().resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            assertEquals(if (noche) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO, uiMode)
            // The choice is also persisted in Prefs, so it outlasts the activity.
            assertEquals(noche, Prefs.getNightMode(app))
        }
    }

    @Test
    fun sharingToAnyAppSendsTheLinkTheShareServiceGives() {
        val (reader, nota) = lector()
        // Searches only direct children of main_content; first throws if no ExpandingFAB is there.
        val fab = reader.get().findViewById<ViewGroup>(R.id.main_content).children.first { it is ExpandingFAB }
        // In portrait the actions are laid out reversed, so "any app" (6) is the last one.
        fab.findViewWithTag<View>(5).performClick()
        var sent: Intent? = null
        // nextStartedActivity removes what it returns, so the loop keeps polling until the share
        // intent is recorded.
        waitFor { sent = shadowOf(reader.get()).nextStartedActivity; sent != null }
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT; each !!
        // fails the test if a layer is missing.
        val texto = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // Passing texto as the message shows the actual shared text when the check fails.
        assertTrue(texto, texto.contains(NewsServerStub.base + "/web/articulo/" + nota.id))
    }
}
