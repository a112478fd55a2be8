/*
 * Gives EdicionesAnterioresActivity its groups through the static setImpresaGrupo before launch,
 * then checks the result. All issues appear as rows of one list, and a tapped row comes back as
 * its group index and its index within that group.
 */
package com.tallevel.noticiasplay.activities

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ListView
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EdicionesAnterioresActivityTest {

    /**
     * Builds a group whose issues carry only a date string each.
     */
    private fun grupo(vararg fechas: String) = ImpresaGrupo().apply {
        issues = fechas.map { f -> ImpresaGrupo.Issue().apply { fecha = f } }.toMutableList()
    }

    @Test
    fun choosingAnIssueReturnsItsGroupAndPosition() {
        // Set before the activity is built, since it is passed statically rather than through the
        // intent.
        EdicionesAnterioresActivity.setImpresaGrupo(listOf(grupo("20240115", "20240114"), grupo("20231231")))
        val activity = Robolectric.buildActivity(EdicionesAnterioresActivity::class.java).setup().get()
        val lista = activity.findViewById<FrameLayout>(R.id.content).getChildAt(0) as ListView
        // The two groups hold 2 + 1 issues, giving 3 rows.
        assertEquals(3, lista.adapter.count)
        // Rows 0 and 1 belong to group 0, so row 2 is group 1's first issue, as the result extras
        // check.
        lista.performItemClick(null, 2, 0)
        val shadow = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, shadow.resultCode)
        assertEquals(1, shadow.resultIntent.getIntExtra("group", -1))
        assertEquals(0, shadow.resultIntent.getIntExtra("issue", -1))
    }
}
