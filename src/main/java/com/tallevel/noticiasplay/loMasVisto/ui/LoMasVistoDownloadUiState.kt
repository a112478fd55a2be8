/*
 * The states of a feed download: Loading, Success with its notes, and Error. The LoUltimo variant
 * has no error state.
 */
package com.tallevel.noticiasplay.loMasVisto.ui

import com.tallevel.noticiasplay.loMasVisto.model.LoMasVistoItem

sealed interface LoMasVistoDownloadUiState {
    data object Loading : LoMasVistoDownloadUiState
    data class Success(val notes: List<LoMasVistoItem>) : LoMasVistoDownloadUiState
    data object Error : LoMasVistoDownloadUiState
}

sealed interface LoUltimoDownloadUiState {
    data object Loading : LoUltimoDownloadUiState
    data class Success(val notes: List<LoMasVistoItem>) : LoUltimoDownloadUiState
}
