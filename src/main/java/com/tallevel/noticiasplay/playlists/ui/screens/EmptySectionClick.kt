/*
 * Zero-argument click handler that reports a section to the shared onSectionClick callback without
 * any of its notes.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed

private class EmptySectionClick(
    private val onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    private val section: PlaylistFeed,
) : () -> Unit {
    override fun invoke() {
        // Passes the section's name and sectionIs, an empty note list, and a null audio index.
        onSectionClick(section.name, emptyList(), null, section.sectionIs)
    }
}
