/*
 * Renders a section as a row with a preview pane and a scrolling list of audio notes. It reads its
 * state from the view model's uiState flow. Tapping a note stores its index in the view model,
 * then passes the full note list and that index to onPlay. Plain sections draw NoteInSection rows;
 * opinion sections and the "Columnas Favoritas" section draw OpinionNoteInSection rows that can
 * add or remove favorites. Each favorite change updates the view model's editor id set first, then
 * stores the change.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.ui.components.ExpandedNoteItemExpanded
import com.tallevel.noticiasplay.playlists.ui.components.NoteInSection
import com.tallevel.noticiasplay.playlists.ui.components.OpinionNoteInSection
import com.tallevel.noticiasplay.playlists.ui.viewModels.SectionViewModel

import kotlinx.coroutines.launch

@Composable
fun SectionScreenExpanded(
    isOpinionSection: Boolean,
    viewModel: SectionViewModel,
    isReproducingNoteInSection: Boolean,
    currentMediaItemTitle: String?,
    currentMediaItemArt: String?,
    modifier: Modifier = Modifier,
    bottomPadding: Int,
    listState: LazyListState,
    onNavigateBack: () -> Unit,
    onPlay: (audioList: List<AudioNote>, index: Int) -> Unit
) {
    // Each recomposition reads a fresh snapshot, and the click lambdas below use the snapshot from
    // the composition that built them.
    val uiState = viewModel.uiState.collectAsState().value
    // Suspend calls cannot run directly in click handlers, so they are launched here; this scope
    // is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Scroll the list to the selected note when the screen is first shown
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            // LaunchedEffect(Unit) runs only once, so only the selectedIndex from the first
            // composition counts, with null treated as 0. The negative offset moves the final
            // position back toward the list start.
            listState.animateScrollToItem(uiState.selectedIndex ?: 0, -1200)
        }
    }

    Row {
        if (uiState.audioNotes.isNotEmpty()) {
            // In the favorites section with a selection, the preview uses the playing item's art,
            // which may be null. Other sections use the selected note, for example selectedIndex 3
            // gives audioNotes[3].prevUrl. selectedIndex must be below the list size here or the
            // lookup throws.
            val previewUrl =
                if (uiState.sectionTitle == "Columnas Favoritas") {
                    if (uiState.selectedIndex != null) {
                        currentMediaItemArt
                    } else {
                        uiState.audioNotes[0].prevUrl
                    }
                } else {
                    val index = uiState.selectedIndex ?: 0
                    uiState.audioNotes[index].prevUrl
                }
            // Playing from the preview always starts at index 0. The selected index is set before
            // onPlay so the list highlight matches.
            ExpandedNoteItemExpanded(
                previewUrl,
                uiState.sectionTitle,
                Modifier.weight(4f),
                onNavigateBack = onNavigateBack,
                onPlay = {
                    viewModel.updateSelectedIndex(0)
                    onPlay(uiState.audioNotes, 0)
                }
            )
        }else if (uiState.sectionTitle == "Columnas Favoritas") {
            // Shown only when the favorites list is empty. This column has no weight, so the list
            // takes the remaining width.
            Column(modifier = Modifier.padding(top=64.dp).padding(horizontal = 16.dp)) {
                Text(
                    modifier = Modifier,
                    text = stringResource(R.string.no_favorite_columns_line1),
                    color = MaterialTheme.colorScheme.secondary,
                    textAlign = TextAlign.Center
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier = Modifier,
                        text = stringResource(R.string.no_favorite_columns_line2),
                        color = Color.Gray,
                        textAlign = TextAlign.Center
                    )
                    Icon(
                        painter = painterResource(R.drawable.ic_star_outline),
                        contentDescription = null,
                        modifier = Modifier.padding(start = 2.dp),
                        tint = Color.Gray
                    )
                }
            }
        }
        // The caller's modifier is applied to the list, not to the row. With a preview shown, the
        // width splits 4:6 between the panes.
        LazyColumn(modifier = modifier.weight(6f), state = listState) {
            itemsIndexed(uiState.audioNotes) { index, audioNote ->
                if (!isOpinionSection && uiState.sectionTitle != "Columnas Favoritas") {
                    // A row is highlighted only while a note from this section is playing and its
                    // index equals selectedIndex.
                    NoteInSection(
                        audioNote, if (isReproducingNoteInSection) {
                            uiState.selectedIndex == index
                        } else false
                    ) {
                        viewModel.updateSelectedIndex(index)
                        onPlay(uiState.audioNotes, index)
                    }
                } else {
                    val title = audioNote.title
                    val subtitle = audioNote.subtitle
                    // Opinion sections match by index. The favorites section matches by title, so
                    // every row whose title equals the playing item's title is marked.
                    val isSelected = if (isReproducingNoteInSection) {
                        if (isOpinionSection) {
                            uiState.selectedIndex == index
                        } else {
                            val size = uiState.audioNotes.size
                            // Without a selection the fallback is out of range, so nothing is marked
                            val index =
                                uiState.selectedIndex ?: 1000
                            // For example, with 5 notes and no selection the value is 1000, which
                            // is not below 5, so the row is not marked.
                            if (index < size) {
                                currentMediaItemTitle == audioNote.title
                            } else false
                        }
                    } else false
                    // isInFavoriteSection is true exactly when this branch is reached for the
                    // favorites section.
                    OpinionNoteInSection(
                        title, subtitle, isSelected, onClick = {
                            viewModel.updateSelectedIndex(index)
                            onPlay(uiState.audioNotes, index)
                        }, isFavorite = uiState.favoriteEditorIds.contains(audioNote.editorId), isInFavoriteSection = !isOpinionSection, onFavorite = {
                            if (!isOpinionSection){
                                // Notes without an editorId ignore the tap. The favorites section
                                // stores through the trigger method, while the opinion section
                                // launches the suspending save in the screen's scope. Either way
                                // the local set changes first, so the star flips before storage
                                // finishes.
                                audioNote.editorId?.let {
                                    viewModel.addFavoriteEditorId(audioNote.editorId)
                                    viewModel.triggerSaveFavoriteColumn(it)
                                }
                            }else{
                                audioNote.editorId?.let {
                                    viewModel.addFavoriteEditorId(audioNote.editorId)
                                    coroutineScope.launch {
                                        viewModel.saveFavoriteColumn(it)
                                    }
                                }

                            }
                        }, onUnfavorite = {
                            if (!isOpinionSection) {
                                // Removal follows the same split as adding, and the local set is
                                // updated first.
                                audioNote.editorId?.let {
                                    viewModel.removeFavoriteEditorId(it)
                                    viewModel.triggerRemoveFavoriteColumn(it)
                                }
                            } else {
                                audioNote.editorId?.let {
                                    viewModel.removeFavoriteEditorId(it)
                                    coroutineScope.launch {
                                        viewModel.removeFavoriteColumn(editorId = it)
                                    }
                                }
                            }
                        })
                }
            }
            // The trailing spacer lets the last note scroll clear of the bottom area, which is
            // bottomPadding dp tall.
            item {
                Spacer(Modifier.padding(bottom = bottomPadding.dp))
            }
        }
    }
}
