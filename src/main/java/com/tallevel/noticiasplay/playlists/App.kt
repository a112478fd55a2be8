/*
 * Hosts navigation between a home playlist screen and a section screen, with a shared audio player
 * overlaid at the bottom whenever the player is open. App collects player and section state and
 * hands each screen callbacks that route queue and playback actions to AudioPlayerViewModel.
 * Picking a section navigates by title. The section destination finds that title among the loaded
 * home feeds, pushes the matching notes into SectionViewModel and picks a compact or expanded
 * layout from the window width class. The private helpers at the end match a title against feed
 * names to get the index, id and sectionIs.
 */
package com.tallevel.noticiasplay.playlists

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.ui.components.AudioPlayer
import com.tallevel.noticiasplay.playlists.ui.screens.PlaylistHome
import com.tallevel.noticiasplay.playlists.ui.screens.SectionScreen
import com.tallevel.noticiasplay.playlists.ui.screens.SectionScreenExpanded
import com.tallevel.noticiasplay.playlists.ui.viewModels.AudioPlayerViewModel
import com.tallevel.noticiasplay.playlists.ui.viewModels.HomeUiState
import com.tallevel.noticiasplay.playlists.ui.viewModels.HomeViewModel
import com.tallevel.noticiasplay.playlists.ui.viewModels.SectionViewModel

import kotlinx.coroutines.launch

/**
 * opinionSectionId names the feed whose notes, filtered by favorite editor ids, are shown when a
 * section title matches no feed name.
 */
@Composable
fun App(
    navController: NavHostController,
    homeViewModel: HomeViewModel,
    sectionViewModel: SectionViewModel,
    playerViewModel: AudioPlayerViewModel,
    windowSizeClass: WindowWidthSizeClass,
    opinionSectionId: String,
    modifier: Modifier = Modifier
) {
    // Reading .value during composition makes every new player or section state recompose App.
    // Lambdas built here capture the snapshot of the composition that created them.
    val audioPlayerState = playerViewModel.uiState.collectAsState().value
    val sectionUiState = sectionViewModel.uiState.collectAsState().value
    // Both list states are created above the NavHost, so scroll position is kept across navigation
    // and the player's next/previous handlers can scroll the section list.
    val homeListState = rememberLazyListState()
    val sectionListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    Box(modifier = modifier) {
        NavHost(navController = navController, startDestination = Screen.Home.route, modifier = Modifier) {
            composable(
                Screen.Home.route
            ){
                // These run on every recomposition of the home destination, not once. Resetting
                // the counter re-arms the one-time selection sync that the section destination
                // guards with auxCounter == 0.
                playerViewModel.resetCounter()
                playerViewModel.setSectionOpenState(false )
                val mediaItemTitle = audioPlayerState.currentMediaItemTitle
                val sectionTitle = audioPlayerState.currentMediaSection
                // 160 becomes the list's bottom padding so its last items are not hidden under the
                // overlaid player; when the player is closed the padding is 0.
                val playerHeight = if (audioPlayerState.isPlayerOpen) 160 else 0
                PlaylistHome(
                    viewModel = homeViewModel,
                    currentMediaItemTitle = mediaItemTitle,
                    currentMediaItemSection = sectionTitle,
                    opinionSectionId = opinionSectionId,
                    bottomPadding = playerHeight,
                    modifier = Modifier,
                    listState = homeListState,
                    onSectionClick = remember {
                        { title: String, audioNotes: List<AudioNote>, index: Int?, sectionIs: String ->
                            sectionViewModel.updateSelectedIndex(index)

                            // A null index only opens the section. A non-null index first starts
                            // playback of that section from that note and clears the home list's
                            // queued markers, then navigates.
                            if(index != null) {
                                playerViewModel.playBackground(notes = audioNotes, firstNoteToPlayIndex = index, section = title, sectionIs = sectionIs )
                                homeViewModel.resetListModeQueuedStates()
                            }
                            // The title is the route argument that the Section destination reads
                            // back and compares with currentMediaSection.
                            navController.navigate(Screen.Section.createRoute(title))
                        }
                    },
                    onQueueNote = {audioNote, sectionTitle -> playerViewModel.addToQueue(audioNote, sectionTitle) },
                    onRemoveFromQueue = {audioNote, sectionTitle -> playerViewModel.removeFromQueue(audioNote, sectionTitle) },
                    onQueueSection = {audioNotes, sectionTitle -> playerViewModel.addToQueue(audioNotes, sectionTitle) },
                    onRemoveSectionFromQueue = {audioNotes, sectionTitle -> playerViewModel.removeFromQueue(audioNotes, sectionTitle) }
                )
            }
            composable(
                Screen.Section.route
            ){
                // requireNotNull throws IllegalArgumentException if the route has no sectionTitle
                // argument.
                val sectionTitle = requireNotNull(it.arguments?.getString("sectionTitle"))
                // The editor ids collected here are the set the no-match branch below uses to
                // filter opinion notes.
                sectionViewModel.initFavoriteEditorIds( homeViewModel.favorites.collectAsState().value.map{ it.editorId } )

                sectionViewModel.updateSectionTitle(sectionTitle)
                playerViewModel.setSectionOpenState(true)

                // Until homeUiState is Success (still loading or failed) there are no feeds, and
                // the later Success checks give an empty list.
                val feeds = (homeViewModel.homeUiState as? HomeUiState.Success)?.feeds ?: listOf()
                // Example: with feeds named "A" and "B", the title "B" gives 1, while a title that
                // is not a feed name, such as "ColumnasFavoritas", gives -1.
                val sectionIndex = getSectionIndex(
                    sectionTitle = sectionTitle,
                    sections = feeds
                )
                val sectionId = getSectionId( sectionTitle = sectionTitle, sections = feeds )
                // sectionIs is passed to playBackground from both layouts' onPlay, so playback
                // records which kind of section it started from.
                val sectionIs = getSectionIs( sectionTitle = sectionTitle, sections = feeds )


                // -1 means the title matched no feed name. The list then comes from the opinion
                // feed, keeping only notes whose editorId is in the favorite ids set just above.
                // Otherwise the matched feed's notes are used unchanged.
                val audioNotes = when (sectionIndex) {
                    -1 -> {
                        // first throws NoSuchElementException if no loaded feed has
                        // opinionSectionId as its id.
                        if (homeViewModel.homeUiState is HomeUiState.Success) feeds.first { it.id == opinionSectionId }.audioNotes
                        .filter { sectionViewModel.uiState.value.favoriteEditorIds.contains(it.editorId) }
                        else listOf()
                    }

                    else -> {
                        // sectionIndex was found in this same feeds list, so when it is not -1 it
                        // is a valid index.
                        if (homeViewModel.homeUiState is HomeUiState.Success) feeds[sectionIndex].audioNotes
                        else listOf()
                    }
                }
                sectionViewModel.updateAudioNotes(audioNotes)

                // The match is by title, so the screen marks a note as playing only when the
                // player's section title equals this one.
                val isCurrentContent = audioPlayerState.currentMediaSection == sectionTitle
                // This one-time sync copies the player's playIndex into the section's selection
                // and then calls countUp. It is guarded by auxCounter == 0, and resetCounter on
                // the home destination re-arms it for the next visit.
                if( isCurrentContent && audioPlayerState.auxCounter == 0  ){
                    sectionViewModel.updateSelectedIndex( audioPlayerState.playIndex )
                    playerViewModel.countUp()
                }

                // Compact and Medium share SectionScreen and Expanded uses SectionScreenExpanded.
                // Any other class renders no section content.
                when(windowSizeClass){
                    WindowWidthSizeClass.Compact,
                    WindowWidthSizeClass.Medium -> {
                        // sectionId is null when the title matched no feed, so the favorites list
                        // built from the opinion feed is not flagged as the opinion section.
                        val isOpinionSection = sectionId == opinionSectionId
                        val mediaItemTitle = audioPlayerState.currentMediaItemTitle
                        val mediaItemArt = audioPlayerState.currentMediaItemArt
                        val playerHeight = if (audioPlayerState.isPlayerOpen) 160 else 0
                        SectionScreen(
                            isOpinionSection = isOpinionSection,
                            viewModel = sectionViewModel,
                            isReproducingNoteInSection = isCurrentContent,
                            currentMediaItemTitle = mediaItemTitle,
                            currentMediaItemArt = mediaItemArt,
                            bottomPadding = playerHeight,
                            listState = sectionListState,
                            onNavigateBack = remember {
                                {
                                    // Popping returns to Home, whose destination then marks the
                                    // section closed and resets the counter.
                                    navController.popBackStack()
                                    Log.d("PlaylistModule", "Back Navigation")
                                }
                            },
                            onPlay = { queue, index ->
                                playerViewModel.playBackground(notes = queue, firstNoteToPlayIndex = index, section = sectionTitle, sectionIs = sectionIs)
                                homeViewModel.resetListModeQueuedStates()
                            }
                        )
                    }
                    // Same inputs as the compact branch, except that it passes an explicit
                    // modifier and its back action does not log.
                    WindowWidthSizeClass.Expanded -> {
                        val isOpinionSection = sectionId == opinionSectionId
                        val mediaItemTitle = audioPlayerState.currentMediaItemTitle
                        val mediaItemArt = audioPlayerState.currentMediaItemArt
                        val playerHeight = if (audioPlayerState.isPlayerOpen) 160 else 0
                        SectionScreenExpanded(
                            isOpinionSection = isOpinionSection,
                            viewModel = sectionViewModel,
                            isReproducingNoteInSection = isCurrentContent,
                            currentMediaItemTitle = mediaItemTitle,
                            currentMediaItemArt = mediaItemArt,
                            modifier = Modifier,
                            bottomPadding = playerHeight,
                            listState = sectionListState,
                            onNavigateBack = remember {
                                {
                                    navController.popBackStack()
                                }
                            },
                            onPlay = { queue, index ->
                                playerViewModel.playBackground(notes = queue, firstNoteToPlayIndex = index, section = sectionTitle, sectionIs = sectionIs)
                                homeViewModel.resetListModeQueuedStates()
                            },
                        )
                    }
                    else -> {}
                }
            }
        }
        // The player is drawn after the NavHost inside the same Box, so it sits on top of
        // whichever screen is showing.
        if (audioPlayerState.isPlayerOpen) {
            Column( modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start ) {
                // The weighted spacer takes all free height, pushing the player to the bottom of
                // the column.
                Spacer(modifier = Modifier.weight(1f))
                // The empty clickable makes the player consume taps so they do not reach the list
                // beneath it. The player is shown expanded only while no section is open, and
                // queuePosition is 1-based, so playIndex 0 in a queue of 5 reads as 1 of 5.
                AudioPlayer(
                    modifier = Modifier.clickable(
                        onClick = {}
                    ),
                    windowSizeClass = windowSizeClass,
                    isPlayerExpanded = !audioPlayerState.isSectionOpen,
                    isPlaying = audioPlayerState.isPlaying,
                    isPreviousEnabled = !audioPlayerState.isFirstItemInQueuePlaying,
                    isNextEnabled = !audioPlayerState.isLastItemInQueuePlaying,
                    title = audioPlayerState.currentMediaItemTitle,
                    duration = audioPlayerState.currentMediaItemDuration,
                    progress = audioPlayerState.currentMediaProgress,
                    playbackSpeed = audioPlayerState.playbackSpeed,
                    queuePosition = (audioPlayerState.playIndex + 1),
                    queueLength = (audioPlayerState.queue.size),
                    onPause = remember {
                        {
                            // Kept in remember, so this lambda is created once and keeps referring
                            // to the same view model across recompositions.
                            playerViewModel.pauseBackground()
                        }
                    },
                    onResume = remember {
                        {
                            playerViewModel.resumeBackground()
                        }
                    },
                    onPlayNext = {
                        playerViewModel.playNextBackground()
                        sectionViewModel.updateSelectedIndex(audioPlayerState.playIndex + 1)
                        scope.launch {
                            // audioPlayerState is the snapshot captured when this lambda was
                            // built, so playIndex still holds the index from before
                            // playNextBackground, and +1 targets the new note. The list scrolls
                            // only when the open section is the one playing.
                            if( sectionUiState.sectionTitle == audioPlayerState.currentMediaSection )
                                sectionListState.animateScrollToItem((audioPlayerState.playIndex + 1), -1200)
                        }
                    },
                    onPlayPrevious = {
                        playerViewModel.playPreviousBackground()
                        sectionViewModel.updateSelectedIndex(audioPlayerState.playIndex - 1)
                        scope.launch {
                            // The extra playIndex > 0 check keeps the scroll target from dropping
                            // below index 0.
                            if( sectionUiState.sectionTitle == audioPlayerState.currentMediaSection && audioPlayerState.playIndex > 0 )
                                sectionListState.animateScrollToItem((audioPlayerState.playIndex - 1), -1200)
                        }
                    },
                    onSeekTo = playerViewModel::onSliderValueChangedBackground,
                    onChangePlaybackSpeed = {
                        playerViewModel.changePlaybackSpeed()
                    }
                )
            }
        }
    }
}

/**
 * Linear search that returns the index of the first feed whose name equals the title, or -1 when
 * none does, including for an empty list.
 */
private fun getSectionIndex(sectionTitle: String, sections: List<PlaylistFeed>): Int {
    for (i in sections.indices) {
        if (sections[i].name == sectionTitle) {
            return i
        }
    }
    return -1
}

/**
 * Returns null when no feed name matches or the list is empty, which makes isOpinionSection false
 * for that title.
 */
private fun getSectionId(sectionTitle: String, sections: List<PlaylistFeed>): String? {
    return sections.firstOrNull { it.name == sectionTitle }?.id
}

/**
 * Used when no feed matches: the title "ColumnasFavoritas" maps to "columnasfavoritas", and any
 * other unmatched title gives an empty string.
 */
private fun getSectionIs(sectionTitle: String, sections: List<PlaylistFeed>): String {
    return sections.firstOrNull { it.name == sectionTitle }?.sectionIs ?: if( sectionTitle == "ColumnasFavoritas") "columnasfavoritas" else ""
}
