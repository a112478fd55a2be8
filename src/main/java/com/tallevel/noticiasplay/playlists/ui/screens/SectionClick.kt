/*
 * Click handler that reports a section to onSectionClick with its name, full audioNotes list, the
 * given audio index and its sectionIs value.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private class SectionClick(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val section: PlaylistFeed,
) : (Int?) -> Unit {
    /**
     * Unlike EmptySectionClick, this passes the section's own notes rather than an empty list.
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
