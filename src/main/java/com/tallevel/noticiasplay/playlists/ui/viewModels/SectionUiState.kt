/*
 * Immutable state of an open section: its title, its notes, the highlighted row (null for none)
 * and the followed editors' ids.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

import com.tallevel.noticiasplay.playlists.model.AudioNote

data class SectionUiState(
    val sectionTitle: String = "",
    val audioNotes: List<AudioNote> = emptyList(),
    val selectedIndex: Int? = null,
    val favoriteEditorIds: List<String> = emptyList(),
)
