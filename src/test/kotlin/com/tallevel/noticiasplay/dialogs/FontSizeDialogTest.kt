/*
 * Drives the font size dialog end to end under Robolectric. It opens an article in DetailActivity
 * through Utils.open, presses a key on the dialog's SeekBar, and then checks both the size stored
 * in Prefs and the article's text size. Text sizes come back in pixels, so each expected value is
 * the stored size multiplied by the display density. The credentials must be set before the
 * article opens, and the detail view must exist before the dialog button is clicked.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Application
import android.content.ContentValues
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FontSizeDialogTest {

    @Test
    fun aChosenSizeIsStoredAndTheArticleTextFollows() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val articulo = Articulo().apply { id = 3001; tipo = 1; libre = 1; titulo = "Nota"; texto = "Texto de la nota" }
        // The article tools are enabled only with full navigation (status "1"), set here as the access server would.
        CierreApp.updateCredentials(app, ValidaAcceso(ContentValues().apply { put("userType", "1"); put("status", "1") }))
        // Utils.open only starts an activity, so this blank activity's started intent is caught
        // and used to build DetailActivity.
        val from = Robolectric.setupActivity(AppCompatActivity::class.java)
        Utils.open(from, articulo, null, 0)
        val detail = Robolectric.buildActivity(DetailActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        val texto = { detail.findViewById<TextView>(R.id.Detail_txt_texto) }
        // The text view may appear only after the article is laid out, so the test polls for it.
        waitFor { texto() != null }
        val density = app.resources.displayMetrics.density
        // For example, a size of 16 at density 2 is expected as 32 px; the 0.01 tolerance absorbs
        // float rounding.
        assertEquals(Prefs.DEF_FONT_SIZE * density, texto().textSize, 0.01f)

        detail.findViewById<View>(R.id.font_size).performClick()
        // The dialog is looked up by its tag on every call, so the lambda returns null until the
        // fragment has been added.
        val dialog = { detail.supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as FontSizeDialog? }
        waitFor { dialog()?.dialog?.isShowing == true }
        // The SeekBar has no id lookup here; it is found by searching the dialog window's view
        // tree.
        val seek = seekIn(dialog()!!.dialog!!.window!!.decorView)!!
        // One step right, as the reader's key press gives it (fromUser).
        seek.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        // A single DPAD_RIGHT step raises the stored size by exactly 1.
        assertEquals(Prefs.DEF_FONT_SIZE + 1, Prefs.getFontSize(app))
        // A pager of articles rebuilds its pages for the new size; a lone article changes in place.
        waitFor { texto()?.textSize == (Prefs.DEF_FONT_SIZE + 1) * density }
        assertEquals((Prefs.DEF_FONT_SIZE + 1) * density, texto().textSize, 0.01f)
    }

    /**
     * Depth-first search that returns the view if it is a SeekBar, otherwise the first SeekBar
     * found among a group's children in order, or null.
     */
    private fun seekIn(v: View): SeekBar? = v as? SeekBar
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { seekIn(g.getChildAt(it)) } }
}
