/*
 * Chooses what the news list area shows from an untyped UI state: a loading animation, a grid of
 * notes, or an error screen with a retry action. Success states from both download flows feed the
 * same grid with the same padding, size class and open-note callback, so the two feeds share one
 * layout.
 */
package com.tallevel.noticiasplay.loMasVisto.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tallevel.noticiasplay.loMasVisto.model.LoMasVistoItem
import com.tallevel.noticiasplay.loMasVisto.ui.LoMasVistoDownloadUiState
import com.tallevel.noticiasplay.loMasVisto.ui.LoUltimoDownloadUiState

@Suppress("SameParameterValue")
@Composable
fun LoMasVistoScreen(
    uiState: Any,
    contentPadding: PaddingValues,
    modifier: Modifier = Modifier,
    windowSize: WindowWidthSizeClass,
    onOpenNote: (LoMasVistoItem, List<LoMasVistoItem>) -> Unit,
    onRetry: () -> Unit
) {
    // Because uiState is typed as Any, every value that matches no loading or success case,
    // including an unrelated type, falls through to the error screen.
    when (uiState) {
        is LoMasVistoDownloadUiState.Loading,
        LoUltimoDownloadUiState.Loading -> {
            LoadingScreen()
        }

        is LoMasVistoDownloadUiState.Success -> {
            LoMasVistoGrid(
                notes = uiState.notes,
                contentPadding = contentPadding,
                modifier = modifier,
                windowSize = windowSize,
                onOpenNote = onOpenNote
            )
        }

        is LoUltimoDownloadUiState.Success -> {
            // The second feed's notes go through the same grid, so its items must also be
            // LoMasVistoItem values for onOpenNote.
            LoMasVistoGrid(
                notes = uiState.notes,
                contentPadding = contentPadding,
                modifier = modifier,
                windowSize = windowSize,
                onOpenNote = onOpenNote
            )
        }

        else -> {
            LoMasVistoErrorScreen(
                contentPadding = contentPadding,
                onRetry = onRetry
            )
        }
    }
}
