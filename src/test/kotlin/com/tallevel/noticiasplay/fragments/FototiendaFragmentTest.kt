/*
 * Adds FototiendaFragment to a blank activity with the stub configuration loaded. It searches for
 * "ANA" in the second subsection and checks the total label against fototienda_total formatted for
 * one result.
 */
package com.tallevel.noticiasplay.fragments

import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FototiendaFragmentTest {

    @Test
    fun aSearchWithinASubsectionShowsTheServedTotal() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Loaded before the fragment is committed, so the search is answered by NewsServerStub.
        NewsServerStub.loadConfig(act)
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, FototiendaFragment.newInstance()).commitNow()
        val total = act.findViewById<TextView>(R.id.Fototienda_txt_total)
        act.findViewById<EditText>(R.id.Fototienda_edt_texto).setText("ANA")
        // Index 1 is the second entry, so the search runs inside a subsection rather than the
        // first choice.
        act.findViewById<Spinner>(R.id.Fototienda_spn_sub).setSelection(1)
        act.findViewById<View>(R.id.Fototienda_btn_buscar).performClick()
        // The label stays empty until the search response arrives, so it becoming non-empty marks
        // the end of loading.
        waitFor { total.text.isNotEmpty() }
        assertEquals(act.getString(R.string.fototienda_total, 1), total.text.toString())
    }
}
