/*
 * Shows LoMasRecienteFragment in a blank activity against the stubbed server and checks that both
 * served events are listed. It then binds the second event and taps it. The tap must start
 * GalleryActivity with a Galeria handed over through ExtrasHandler, whose photo URLs are built on
 * the stub's base address.
 */
package com.tallevel.noticiasplay.fragments

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.ExtrasHandler
import com.tallevel.texts
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoMasRecienteFragmentTest {

    @Test
    fun recentEventsAreListedAndATappedOneOpensItsPhotos() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        NewsServerStub.loadConfig(app)
        val activity = Robolectric.setupActivity(AppCompatActivity::class.java)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, LoMasRecienteFragment.newInstance()).commitNow()
        val rv = activity.findViewById<RecyclerView>(R.id.rvLoMasReciente)
        // The adapter is set only after the feed has loaded, so its presence marks the end of
        // loading.
        waitFor { rv.adapter != null }
        val adapter = rv.adapter!!
        assertEquals(2, adapter.itemCount)
        // A holder of view type 0 is created and bound to position 1 by hand; it is not attached
        // to the list, but its first text is the event title.
        val vh = adapter.createViewHolder(rv, 0).also { adapter.bindViewHolder(it, 1) }
        assertEquals("Graduación Colegio Sur", texts(vh.itemView).first())

        vh.itemView.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(GalleryActivity::class.java.name, intent.component!!.className)
        // The intent carries a string under KEY_GALERIA, which ExtrasHandler turns back into the
        // Galeria object.
        val galeria = ExtrasHandler(activity, Galeria::class.java)[intent.getStringExtra(GalleryActivity.KEY_GALERIA)]!!
        // Each URL is the stub base plus /images/evento502_ and the photo's index, in order.
        assertEquals(listOf("${NewsServerStub.base}/images/evento502_0.png", "${NewsServerStub.base}/images/evento502_1.png"),
            galeria.fotos!!.map { it.imageUrl })
    }
}
