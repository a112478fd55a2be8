package com.tallevel.noticiasplay.activities

import android.app.Activity
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.ImpresaThumbsFragment
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionViewModel
import com.tallevel.noticiasplay.start.StartApp
import com.tallevel.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpresaActivityTest {

    @Test
    fun theImpresaButtonShowsTheServedEditionAndASectionListsItsPageThumbnails() {
        var activity = StartApp.pastStartDialogs(StartApp.startToMain())
        for (step in listOf("tap:btnCancelarShowcase", "tap:btnEdicionImpresa")) activity = StartApp.perform(activity, step)
        val main = activity as FragmentActivity
        val fragment = main.supportFragmentManager.findFragmentByTag("ImpresaFragment")!!
        val diaria = { ViewModelProvider(fragment)[PrintedEditionViewModel::class.java].uiState.value.dailyIssue }
        until(main) { diaria().isNotEmpty() }
        assertEquals(listOf("Primera", "Negocios"), diaria().map { it.nombre })

        // A tapped cover opens its section (with its pages) as the fragment's showSeccionDetalleFragment does.
        ImpresaActivity.open(main, diaria()[0])
        val impresa = until(main) { it is ImpresaActivity }
        assertTrue(impresa is ImpresaActivity)
        impresa.findViewById<View>(R.id.ei_toolbar_grid_button).performClick()
        val thumbs = until(impresa) { "Página 2" in texts((it as FragmentActivity).supportFragmentManager.findFragmentByTag(ImpresaThumbsFragment.TAG)?.view) }
        assertEquals(listOf("Página 1", "Página 2"), texts((thumbs as FragmentActivity).supportFragmentManager.findFragmentByTag(ImpresaThumbsFragment.TAG)!!.view).filter { it.isNotBlank() })
    }

    private fun until(start: Activity, done: (Activity) -> Boolean) = StartApp.until(start, 30_000, done)
}
