/*
 * Click handler that calls onSectionClick with the section's name, its audioNotes, the given audio
 * index and its sectionIs value.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private class SectionClickCopy2(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val section: PlaylistFeed,
) : (Int?) -> Unit {
    /**
     * Every field is read from section at call time, so the callback receives the values the
     * section holds when the click happens.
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
