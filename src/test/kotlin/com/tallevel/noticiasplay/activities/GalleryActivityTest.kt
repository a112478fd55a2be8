/*
 * Opens a gallery from section 5's feed through Utils.open and launches GalleryActivity from the
 * recorded intent. It then checks the page counter and first caption, switches to the grid
 * fragment and taps its third thumbnail, expecting the pager to move to photo 3 of 3.
 */
package com.tallevel.noticiasplay.activities

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.GalleryGridFragment
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryActivityTest {

    @Test
    fun aServedGalleryPagesItsPhotosAndTheGridPicksOne() {
        val from = Robolectric.setupActivity(AppCompatActivity::class.java)
        // first throws if section 5's feed has no Galeria.
        val galeria = NewsServerStub.feed(from, 5).first { it is Galeria } as Galeria
        // Passes no sibling list, unlike the article reader.
        Utils.open(from, galeria, null, 5)
        val gallery = Robolectric.buildActivity(GalleryActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // single() also fails the test if the counter view holds anything other than exactly one
        // text.
        val page = { texts(gallery.findViewById(R.id.txt_gallery_page)).single() }
        waitFor { galeria.fotos[0].pie in texts(gallery.window.decorView) }
        // "1/3" is the first position of three photos, so the served gallery must have exactly
        // three.
        assertEquals("1/3", page())
        assertTrue(galeria.fotos[0].pie in texts(gallery.window.decorView))

        gallery.findViewById<View>(R.id.GalleryPager_btn_grid).performClick()
        // Re-queried on each call because the grid fragment is added asynchronously and is null
        // until then.
        val grid = { gallery.supportFragmentManager.findFragmentByTag(GalleryGridFragment.TAG)?.view as RecyclerView? }
        // Three laid-out children means every thumbnail exists, so getChildAt(2) below is valid.
        waitFor { grid()?.childCount == 3 }
        // Index 2 is the third photo, matching the "3/3" expected next.
        grid()!!.getChildAt(2).performClick()
        waitFor { galeria.fotos[2].pie in texts(gallery.window.decorView) }
        assertEquals("3/3", page())
        assertTrue(galeria.fotos[2].pie in texts(gallery.window.decorView))
    }
}
