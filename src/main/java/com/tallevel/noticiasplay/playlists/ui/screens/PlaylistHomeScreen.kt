/*
 * Renders the playlist home screen. PlaylistHome collects favorites, list-mode state and display
 * mode from HomeViewModel, then shows a loading screen, an error screen with retry, or the loaded
 * feeds under a toolbar that switches between a classical layout and a list layout. In list mode,
 * section and note queue taps become calls to the host's queue callbacks, and the view model's
 * per-section and per-note queued flags are kept in step. The favorites section has no feed of its
 * own: it is the opinion feed's notes filtered by favorited editor id, addressed as section index
 * 99.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.loMasVisto.ui.screens.LoadingScreen
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.ui.components.HomeScreenToolbar
import com.tallevel.noticiasplay.playlists.ui.viewModels.HomeUiState
import com.tallevel.noticiasplay.playlists.ui.viewModels.HomeViewModel

/**
 * Reads the three view-model flows on every composition. onSectionClick goes only to the classical
 * layout and the four queue callbacks only to the list layout. Favorites are passed down as editor
 * ids, so both layouts filter notes by editorId rather than by note identity.
 */
@Composable
fun PlaylistHome(
    viewModel: HomeViewModel,
    currentMediaItemTitle: String,
    currentMediaItemSection: String,
    opinionSectionId: String,
    bottomPadding: Int,
    modifier: Modifier = Modifier,
    listState: LazyListState,
    onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
    onQueueNote: (audioNote: AudioNote, playlistName: String) -> Unit,
    onRemoveFromQueue: (audioNote: AudioNote, playlistName: String) -> Unit,
    onQueueSection: (sectionNotes: List<AudioNote>, playlistName: String) -> Unit,
    onRemoveSectionFromQueue: (sectionNotes: List<AudioNote>, playlistName: String) -> Unit,
) {
    val favorites = viewModel.favorites.collectAsState().value
    // The `in` checks below scan this list once per opinion note.
    val favoriteEditorIds = favorites.map { it.editorId }
    val listModeUiState = viewModel.listModeUiState.collectAsState().value
    val classicalMode = viewModel.displayModeClassical.collectAsState().value

    when (val state = viewModel.homeUiState) {
        is HomeUiState.Loading -> LoadingScreen()
        is HomeUiState.Success -> Column(Modifier.statusBarsPadding()) {
            // indexOfFirst gives -1 when no feed has opinionSectionId, and getOrNull(-1) is null,
            // so favoritesSection falls back to an empty list instead of throwing.
            val opinionSectionIndex = state.feeds.indexOfFirst { it.id == opinionSectionId }
            val opinionSection = state.feeds.getOrNull(opinionSectionIndex)
            val favoritesSection = opinionSection?.audioNotes?.filter { it.editorId in favoriteEditorIds } ?: emptyList()

            HomeScreenToolbar(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp),
                displayMode = classicalMode,
                onToggleDisplayMode = viewModel::toggleDisplayMode
            )

            // The toolbar flips classicalMode, which recomposes this branch; both layouts render
            // the same state.feeds.
            if (classicalMode)
                PlaylistHomeScreen(
                    sections = state.feeds,
                    favoriteColumns = favoriteEditorIds,
                    opinionSectionId = opinionSectionId,
                    modifier = modifier,
                    bottomPadding = bottomPadding,
                    listState = listState,
                    onSectionClick = onSectionClick
                )
            else
                PlaylistHomeScreenListDisplay(
                    currentMediaItemTitle = currentMediaItemTitle,
                    currentMediaItemSection = currentMediaItemSection,
                    sections = state.feeds,
                    favoriteColumns = favoriteEditorIds,
                    opinionSectionId = opinionSectionId,
                    collapsedStates = listModeUiState.collapsedStates,
                    queuedStates = listModeUiState.sectionQueuedStates,
                    articlesQueuedStates = listModeUiState.notesQueuedStates,
                    onChangeCollapsedState = viewModel::toggleCollapsedStateAt,
                    onQueue = { sectionIndex  ->
                        viewModel.toggleQueuedStateAt(sectionIndex)
                        // 99 is the index used for the favorite columns section
                        if (sectionIndex != 99) {
                            // listModeUiState is the snapshot taken when this composition ran, so
                            // it still holds the section flag from before the toggleQueuedStateAt
                            // call above. True means the section was queued and is now being
                            // removed. Example: a queued section with 3 notes calls
                            // onRemoveSectionFromQueue once, then sets note flags 0, 1 and 2 to
                            // false.
                            if (listModeUiState.sectionQueuedStates[sectionIndex])
                                onRemoveSectionFromQueue(state.feeds[sectionIndex].audioNotes, state.feeds[sectionIndex].name)
                                .also {
                                    // The also block runs after the host callback returns, so the
                                    // note flags are cleared only after the host has been told to
                                    // drop the section.
                                    state.feeds[sectionIndex].audioNotes.forEachIndexed { index, _ ->
                                        viewModel.toggleNoteQueuedState(
                                            sectionIndex = sectionIndex,
                                            noteIndex = index,
                                            to = false
                                        )
                                    }
                                }
                            else
                                onQueueSection(state.feeds[sectionIndex].audioNotes, state.feeds[sectionIndex].name)
                                .also {
                                    // Every note index is set to true explicitly rather than
                                    // toggled, so notes that were already queued individually stay
                                    // queued and the rows match the section flag.
                                    state.feeds[sectionIndex].audioNotes.forEachIndexed { index, _ ->
                                        viewModel.toggleNoteQueuedState(
                                            sectionIndex = sectionIndex,
                                            noteIndex = index,
                                            to = true
                                        )
                                    }
                                }
                        } else {
                            // The favorites branch uses the filtered favoritesSection and the
                            // fixed name "Columnas Favoritas" in place of a feed. Note indices
                            // here are positions within the filtered list, not within the opinion
                            // feed.
                            if (listModeUiState.sectionQueuedStates[sectionIndex])
                                onRemoveSectionFromQueue(favoritesSection, "Columnas Favoritas")
                                    .also {
                                        favoritesSection.forEachIndexed { index, _ ->
                                            viewModel.toggleNoteQueuedState(
                                                sectionIndex = sectionIndex,
                                                noteIndex = index,
                                                to = false
                                            )
                                        }
                                    }
                            else
                                onQueueSection(favoritesSection, "Columnas Favoritas")
                                    .also {
                                        favoritesSection.forEachIndexed { index, _ ->
                                            viewModel.toggleNoteQueuedState(
                                                sectionIndex = sectionIndex,
                                                noteIndex = index,
                                                to = true
                                            )
                                        }
                                    }
                        }
                    },
                    onQueueNote = { sectionIndex, noteIndex ->
                        if (sectionIndex != 99 ) {
                            // Unlike onQueue, this reads the view model's current value rather
                            // than the composition snapshot. If the section is not fully queued
                            // and exactly one note is still unqueued, queuing this note completes
                            // the section, so the section flag is flipped as well. Example: 4
                            // notes with 3 queued gives a count of 3, which equals 4 - 1, so the
                            // section becomes queued.
                            if (viewModel.listModeUiState.value.sectionQueuedStates[sectionIndex].not()) {
                                if (viewModel.listModeUiState.value.notesQueuedStates[sectionIndex]
                                        .count { it } == state.feeds[sectionIndex].audioNotes.size - 1
                                )
                                    viewModel.toggleQueuedStateAt(sectionIndex)

                            }
                            // The note flag changes before the host is told to queue the note.
                            viewModel.toggleNoteQueuedState(sectionIndex, noteIndex)
                            onQueueNote(state.feeds[sectionIndex].audioNotes[noteIndex], state.feeds[sectionIndex].name)
                        } else {
                            // Applies the same completion rule measured against
                            // favoritesSection.size. Example: 2 favorite notes with 1 queued makes
                            // the favorites section queued.
                            if (viewModel.listModeUiState.value.sectionQueuedStates[sectionIndex].not()) {
                                if (viewModel.listModeUiState.value.notesQueuedStates[sectionIndex]
                                        .count { it } == favoritesSection.size - 1
                                )
                                    viewModel.toggleQueuedStateAt(sectionIndex)
                            }
                            viewModel.toggleNoteQueuedState(sectionIndex, noteIndex)
                            // noteIndex is used against the filtered favorites list, matching the
                            // indices PlaylistHomeScreenListDisplay was given for section 99.
                            onQueueNote(favoritesSection[noteIndex], "Columnas Favoritas")
                        }
                    },
                    onRemoveFromQueue = { sectionIndex, noteIndex ->
                        if (viewModel.listModeUiState.value.sectionQueuedStates[sectionIndex]) {
                            viewModel.toggleQueuedStateAt(sectionIndex)
                        }
                        if (sectionIndex != 99 ) {
                            // In both branches the note flag toggles before the host callback
                            // receives the removed note and its section name.
                            viewModel.toggleNoteQueuedState(sectionIndex, noteIndex)
                            onRemoveFromQueue(state.feeds[sectionIndex].audioNotes[noteIndex], state.feeds[sectionIndex].name)
                        } else {
                            viewModel.toggleNoteQueuedState(sectionIndex, noteIndex)
                            onRemoveFromQueue(favoritesSection[noteIndex], "Columnas Favoritas")
                        }
                    }
                )
        }
        is HomeUiState.Error -> ErrorScreen(
            error = state.messageId,
            onRetry = { viewModel.getFeeds() }
        )
    }
}

/**
 * Classical layout: one LazyColumn item per feed, followed by a trailing item for bottomPadding.
 * It scrolls with the caller's listState, so the caller owns the scroll position. favoritesSection
 * is recomputed here the same way as in PlaylistHome and handed to each feed item.
 */
@Composable
fun PlaylistHomeScreen(
    sections: List<PlaylistFeed>,
    favoriteColumns: List<String>,
    opinionSectionId: String,
    modifier: Modifier = Modifier,
    bottomPadding: Int,
    listState: LazyListState,
    onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit,
) {
    // Uses the same -1 to null to empty-list fallback as PlaylistHome when opinionSectionId
    // matches no feed.
    val opinionSectionIndex = sections.indexOfFirst { it.id == opinionSectionId }
    val opinionSection = sections.getOrNull(opinionSectionIndex)
    val favoritesSection = opinionSection?.audioNotes?.filter { it.editorId in favoriteColumns } ?: emptyList()

    LazyColumn(modifier = modifier, state = listState) {
        // Keys come from playlistFeedKey with the feed's index. LazyColumn requires keys to be
        // unique across all items, including the trailing item.
        itemsIndexed(sections, key = { index, feed -> feed.playlistFeedKey(index) }) { index, playlist ->
            playlist.playlistFeedItem(index, opinionSectionId, favoritesSection, onSectionClick)
        }
        // Placed after every feed item, so this space is added below the last feed and scrolls
        // with the list.
        item { bottomPadding.playlistBottomPadding }
    }
}

/**
 * Section for a regular feed. onClick receives null from the header and a note index from each
 * note item, which lets the caller tell a header tap from a tap on note n.
 */
@Composable
fun PlaylistNotesSection(
    notes: List<AudioNote>,
    title: String,
    modifier: Modifier = Modifier,
    onClick: (Int?) -> Unit
) {
    // Each section remembers its own LazyRow state, so every section row keeps its own horizontal
    // scroll position.
    val state = rememberLazyListState()

    // The divider sits in the outer column, outside the inner 8dp horizontal padding, so it spans
    // the full width.
    Column(modifier = modifier.padding(top = 8.dp)) {
        Column(modifier = Modifier.padding(horizontal = 8.dp)) {
            PlaylistHeader(title = title, onClick = { onClick( null) })

            LazyRow(
                state = state,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                itemsIndexed(notes, key = { index, note -> note.playlistNoteKey(index) } ) { index, note ->
                    note.playlistNoteItem(index, onClick)
                }
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp), thickness = 1.dp)
    }
}

/**
 * Same layout and null-or-index click contract as PlaylistNotesSection, but with opinion-specific
 * item keys and item composables.
 */
@Composable
fun PlaylistOpinionSection(
    notes: List<AudioNote>,
    title: String,
    modifier: Modifier = Modifier,
    onClick: (Int?) -> Unit
) {
    val state = rememberLazyListState()

    Column(modifier = modifier.padding(top = 8.dp)) {
        Column(modifier = Modifier.padding(horizontal = 8.dp)) {
            PlaylistHeader(title = title, onClick = { onClick( null) })

            LazyRow(
                state = state,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                itemsIndexed(notes, key = { index, note -> note.playlistOpinionNoteKey(index) } ) { index, note ->
                    note.playlistOpinionNoteItem(index, onClick)
                }
            }
        }

        HorizontalDivider(Modifier.padding(top = 16.dp), thickness = 1.dp)
    }
}

/**
 * The default title matches the name PlaylistHome passes to the queue callbacks for index 99. The
 * header forwards null only when there are notes; with no notes it shows a short toast and never
 * calls onClick.
 */
@Composable
fun PlaylistFavoriteSection(
    notes: List<AudioNote>,
    modifier: Modifier = Modifier,
    title: String = "Columnas Favoritas",
    onClick: (Int?) -> Unit
) {
    // The context is read during composition because the click lambda that shows the Toast is not
    // composable.
    val context = LocalContext.current
    val state = rememberLazyListState()

    Column(modifier = modifier.padding(top = 8.dp)) {
        Column(modifier = Modifier.padding(horizontal = 8.dp)) {
            PlaylistHeader(title = title, onClick = {
                if (notes.isNotEmpty()) {
                    onClick(null)
                } else {
                    Toast.makeText(context, R.string.no_available_notes, Toast.LENGTH_SHORT).show()
                }
            })

            // When notes is empty, no LazyRow is composed and a two-line hint with a star icon is
            // shown instead.
            if (notes.isNotEmpty()) {
                LazyRow(
                    state = state,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    itemsIndexed(notes, key = { index, note -> note.playlistFavoriteNoteKey(index) }) { index, note ->
                        note.playlistFavoriteNoteItem(index, onClick)
                    }
                }
            } else {
                // The negative 10dp offset pulls the hint up into the header's 16dp bottom
                // padding.
                Column(modifier = Modifier
                    .fillMaxWidth()
                    .offset(y = (-10).dp)
                ) {
                    Text(
                        modifier = Modifier,
                        text = stringResource(R.string.no_favorite_columns_line1),
                        color = Color.Gray,
                        textAlign = TextAlign.Start,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            modifier = Modifier,
                            text = stringResource(R.string.no_favorite_columns_line2),
                            color = Color.Gray,
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // The outline star follows the second hint line; its null
                        // contentDescription leaves it out of accessibility output.
                        Icon(
                            modifier = Modifier.padding(start = 2.dp),
                            painter = painterResource(id = R.drawable.ic_star_outline),
                            contentDescription = null,
                            tint = Color.Gray
                        )
                    }
                }
            }
        }
        HorizontalDivider(Modifier.padding(top = 16.dp), thickness = 1.dp)
    }
}

/**
 * Shared header for every section: the title plus a small arrow, and the whole row is one click
 * target.
 */
@Composable
fun PlaylistHeader(title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // padding comes before clickable, so the 16dp bottom gap lies outside the click target.
    Row(
        modifier = modifier
            .padding(bottom = 16.dp)
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            modifier = Modifier.padding(end = 12.dp),
            text = title,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start,
            style = MaterialTheme.typography.titleLarge
        )
        // The arrow drawable is rotated 90 degrees and sized to 12dp. Its null contentDescription
        // marks it as decorative.
        Icon(
            modifier = Modifier
                .padding(top = 4.dp)
                .rotate(90f)
                .size(12.dp),
            painter = painterResource(id = R.drawable.ic_arrow),
            contentDescription = null
        )
    }
}
