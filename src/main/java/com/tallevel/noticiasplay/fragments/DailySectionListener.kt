/*
 * Maps a tapped position in the daily issue to its section and opens that section's detail through
 * the fragment.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionUiState

internal class DailySectionListener(
    private val fragment: EdicionImpresaFragment,
    private val uiState: PrintedEditionUiState
) : (Int) -> Unit {

    override fun invoke(i: Int) {
        // The position is resolved against the uiState given at construction.
        val seccion = uiState.dailyIssue[i]
        fragment.showSeccionDetalleFragment(seccion)
    }
}
