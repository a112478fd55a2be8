/*
 * Click handler that forwards a section's name, its audioNotes, the tapped audio index and its
 * sectionIs value to the shared onSectionClick callback.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private class FavoritesSectionClick(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val section: PlaylistFeed,
) : (Int?) -> Unit {
    /**
     * The arguments follow the callback's (String, List<AudioNote>, Int?, String) order, and a
     * null audioIndex is passed through unchanged.
     */
    override fun invoke(audioIndex: Int?) {
        onSectionClick(
            section.name,
            section.audioNotes,
            audioIndex,
            section.sectionIs,
        )
    }
}
