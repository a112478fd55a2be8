package com.tallevel.noticiasplay.playlists.ui.viewModels

import com.tallevel.noticiasplay.playlists.model.AudioNote

/**
 * Player state; duration and progress are seconds. The currentMedia* names are the ones the
 * screens read.
 */
data class AudioPlayerUiState(
    val queue: List<AudioNote> = emptyList(),
    val sectionsQueue: List<String> = emptyList(),
    val playIndex: Int = 0,
    val isPlaying: Boolean = false,
    val isReady: Boolean = false,
    val playbackSpeed: Float = 1.00f,
    val duration: Int = 0,
    val progress: Int = 0,
    val title: String = "",
    val art: String = "",
    val currentSectionIs: String = "",
    val mediaSection: String = "",
    val auxCounter: Int = 0,
    val isSectionOpen: Boolean = false,
    val isFirstItemInQueuePlaying: Boolean = true,
    val isLastItemInQueuePlaying: Boolean = true,
) {
    val currentMediaItemTitle: String get() = title
    val currentMediaSection: String get() = mediaSection
    val currentMediaItemArt: String get() = art
    val currentMediaItemDuration: Int get() = duration
    val currentMediaProgress: Int get() = progress
    // The player is shown once something has been loaded, and hidden again when the queue empties.
    val isPlayerOpen: Boolean get() = isReady
}
