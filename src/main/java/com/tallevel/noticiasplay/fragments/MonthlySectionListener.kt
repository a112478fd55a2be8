/*
 * Maps a tapped position in the monthly issue to its section and opens that section's detail
 * through the fragment.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionUiState

internal class MonthlySectionListener(
    private val fragment: EdicionImpresaFragment,
    private val uiState: PrintedEditionUiState
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        // This differs from the daily and weekly listeners only in reading monthlyIssue.
        val seccion: ImpresaSeccion = uiState.monthlyIssue[i]
        fragment.showSeccionDetalleFragment(seccion)
    }
}
