package com.tallevel.noticiasplay.activities

import android.app.Activity
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionViewModel
import com.tallevel.noticiasplay.start.StartApp
import com.tallevel.noticiasplay.viewmodels.ImpresaActivityViewModel
import com.tallevel.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImpresaActivityTest {

    @Test
    fun seccionesAndTheDrawerOpenSectionsWhosePagesListEveryArticle() {
        var activity = StartApp.pastStartDialogs(StartApp.startToMain())
        for (step in listOf("tap:btnCancelarShowcase", "tap:btnEdicionImpresa")) activity = StartApp.perform(activity, step)
        val main = activity as FragmentActivity
        val fragment = main.supportFragmentManager.findFragmentByTag("ImpresaFragment")!!
        val diaria = { ViewModelProvider(fragment)[PrintedEditionViewModel::class.java].uiState.value.dailyIssue }
        until(main) { diaria().isNotEmpty() }
        assertEquals(listOf("Primera", "Negocios"), diaria().map { it.nombre })

        // The cover's "Secciones" lists the edition's sections; one opens in ImpresaActivity.
        val secciones = listOf("HOY", "Primera", "Negocios", "SEMANALES")
        assertEquals(secciones, texts(StartApp.perform(main, "tap:Secciones").findViewById(R.id.recyclerMenu)).take(4))
        var impresa = until(StartApp.perform(main, "tap:Negocios")) { it is ImpresaActivity }
        assertTrue(impresa is ImpresaActivity)

        // Its drawer lists them too; another one takes its place with its own pages.
        val menu = StartApp.perform(impresa, "tap:ei_toolbar_section_button").findViewById<ViewGroup>(R.id.recyclerMenu)
        assertEquals(secciones, texts(menu).take(4))
        // The drawer slides in only as frames are drawn, which the host here doesn't do: its row is clicked as it stands.
        menu.children.first { (it as TextView).text == "Primera" }.performClick()
        val seccion = { ViewModelProvider(impresa as FragmentActivity)[ImpresaActivityViewModel::class.java].impresaSeccion!! }
        impresa = until(impresa) { seccion().nombre == "Primera" && seccion().paginas[0].articulos.size == 2 }
        assertEquals(listOf("101"), seccion().paginas.map { it.idSeccion }.distinct())

        // The first page's table of contents lists both its articles; the second one opens in the pager.
        for (step in listOf("tap:ei_toolbar_detail_button", "tap:ei_detail_toolbar_list_button", "tap:Gana el equipo local")) impresa = StartApp.perform(impresa, step)
        assertTrue("Gana el equipo local" in texts(impresa.findViewById(R.id.ImpresaDetallePager_vp)))

        // The second page's article shows its table as a table (the stand-in writes the markup in lower case).
        impresa = StartApp.perform(impresa, "back")
        impresa.findViewById<ViewPager2>(R.id.ImpresaPdf_cvp_main).setCurrentItem(1, false)
        impresa = StartApp.perform(StartApp.follow(impresa, 500), "tap:ei_toolbar_detail_button")
        assertTrue("Escuela 5" in texts(impresa.findViewById(R.id.ImpresaDetalle_lyt_tables)))
    }

    private fun until(start: Activity, done: (Activity) -> Boolean) = StartApp.until(start, 30_000, done)
}
