/*
 * Click handler that hands a section's name, audioNotes and sectionIs to onSectionClick, together
 * with the audio index it is invoked with.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private class SectionClickCopy(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val section: PlaylistFeed,
) : (Int?) -> Unit {
    /**
     * Its behavior matches SectionClick: same fields, same argument order, and any null index is
     * forwarded as is.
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
