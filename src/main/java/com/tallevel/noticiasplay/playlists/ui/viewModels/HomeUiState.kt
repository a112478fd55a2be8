/*
 * States of the home feed screen: loading, the loaded feeds, or an error that carries a string
 * resource id for its message.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

import androidx.annotation.StringRes
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

sealed interface HomeUiState {
    data object Loading : HomeUiState
    data class Success(val feeds: List<PlaylistFeed>) : HomeUiState
    data class Error(@StringRes val messageId: Int) : HomeUiState
}
