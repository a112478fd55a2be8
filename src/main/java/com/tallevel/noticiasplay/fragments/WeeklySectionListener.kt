/*
 * Maps a tapped position in the weekly issue to its section and opens that section's detail
 * through the fragment.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionUiState

internal class WeeklySectionListener(
    private val fragment: EdicionImpresaFragment,
    private val uiState: PrintedEditionUiState
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        // The position is resolved against the uiState given at construction, not a later one.
        val seccion: ImpresaSeccion = uiState.weeklyIssue[i]
        fragment.showSeccionDetalleFragment(seccion)
    }
}
