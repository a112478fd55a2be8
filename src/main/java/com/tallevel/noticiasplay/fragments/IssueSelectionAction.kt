/*
 * Handles the issue selector on the printed-edition screen. When today's issue is showing, it
 * opens the past-editions activity for a result, but only when online; otherwise it shows a toast.
 * When a past issue is showing, it resets the static group and issue indices to 0. It then marks
 * today's edition in both the fragment and its view model, restyles the view and downloads today's
 * feed again.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Intent
import android.widget.Toast
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.EdicionesAnterioresActivity
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionUiState

internal class IssueSelectionAction(
    private val uiState: PrintedEditionUiState,
    private val fragment: EdicionImpresaFragment
) : () -> Unit {

    override fun invoke() = openIssue()

    fun openIssue() {
        when(uiState.isInTodayIssue) {
            true -> {
                if (Connectivity.isOnline(fragment.requireContext())) {
                    // The groups are handed over through a static setter, because the Intent
                    // carries no extras.
                    EdicionesAnterioresActivity.setImpresaGrupo(fragment.grupos)
                    // 506 is the request code that the fragment's result handling must match.
                    fragment.startActivityForResult(
                        Intent(fragment.activity, EdicionesAnterioresActivity::class.java),
                        506
                    )
                } else {
                    Toast.makeText(
                        fragment.requireContext(),
                        fragment.getString(R.string.no_conexion_internet),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            else -> {
                EdicionImpresaFragment.groupIndex = 0
                EdicionImpresaFragment.issueIndex = 0
                EdicionImpresaFragment.isTodayEdition = true

                fragment.viewModel.setIsTodayTo(true)
                fragment.switchTheme(fragment.view, !EdicionImpresaFragment.isToday())

                fragment.downloadEI(fragment.view, fragment.feedUrl, true)
                // The previous selection is kept in auxSelection before the selection is reset to
                // 0.
                fragment.auxSelection = fragment.currentSelection
                fragment.currentSelection = 0
            }
        }
    }
}
