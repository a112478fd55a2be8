/*
 * Immutable list-mode flags, indexed by section, and by section then note for notes.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

data class ListModeUiState(
    val collapsedStates: List<Boolean> = listOf(),
    val sectionQueuedStates: List<Boolean> = listOf(),
    val notesQueuedStates:    List<List<Boolean>> = listOf()
)
