/*
 * Shows one section's audio notes as a scrolling list, with a header, one row per note and a
 * spacer at the end. The header shows artwork and a play-all action, or a hint when the favorites
 * list is empty. State comes from the view model's uiState flow. A tap stores the tapped index in
 * the view model, then passes the whole list and that index to onPlay. Opinion and "Columnas
 * Favoritas" rows can be favorited: the editor id set is updated in memory first, then the change
 * is saved either through the view model's trigger methods or through a coroutine launched in this
 * screen's scope.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.ui.components.ExpandedNoteItem
import com.tallevel.noticiasplay.playlists.ui.components.NoteInSection
import com.tallevel.noticiasplay.playlists.ui.components.OpinionNoteInSection
import com.tallevel.noticiasplay.playlists.ui.viewModels.SectionViewModel

import kotlinx.coroutines.launch

/**
 * The caller supplies listState, so it owns the scroll position. isReproducingNoteInSection turns
 * off all row highlighting when it is false.
 */
@Composable
fun SectionScreen(
    isOpinionSection: Boolean,
    viewModel: SectionViewModel,
    isReproducingNoteInSection: Boolean,
    currentMediaItemTitle: String?,
    currentMediaItemArt: String?,
    bottomPadding: Int,
    listState: LazyListState,
    onNavigateBack: () -> Unit,
    onPlay: (List<AudioNote>, Int) -> Unit
) {
    // collectAsState recomposes the screen on each new uiState, and every read below goes through
    // this delegate.
    val uiState by viewModel.uiState.collectAsState()
    val coroutineScope = rememberCoroutineScope()

    // Because the key is Unit, this runs only when the screen enters composition, not on later
    // changes to selectedIndex. A null index scrolls to item 0, the header. The negative
    // scrollOffset places the target item below the top of the viewport instead of flush with it.
    LaunchedEffect(key1 = Unit) {
        coroutineScope.launch {
            listState.animateScrollToItem(index = uiState.selectedIndex ?: 0, scrollOffset = (-1200))
        }
    }

    LazyColumn(state = listState) {
        item {
            if (uiState.audioNotes.isNotEmpty()) {
                // The favorites section uses the first note's preview until a note is selected,
                // then the art of the current media item. Other sections use the selected note's
                // preview, for example audioNotes[3].prevUrl when selectedIndex is 3. In that case
                // selectedIndex must be within audioNotes.
                val artUrl = if (uiState.sectionTitle == "Columnas Favoritas") {
                    if (uiState.selectedIndex == null) uiState.audioNotes[0].prevUrl else currentMediaItemArt
                } else {
                    uiState.audioNotes[uiState.selectedIndex ?: 0].prevUrl
                }
                // The header play action always starts from index 0, whatever was selected before.
                ExpandedNoteItem(
                    imgUrl = artUrl,
                    sectionTitle = uiState.sectionTitle,
                    onNavigateBack = onNavigateBack,
                    onPlay = {
                        viewModel.updateSelectedIndex(0)
                        onPlay(uiState.audioNotes, 0)
                    }
                )
            } else if (uiState.sectionTitle == "Columnas Favoritas") {
                // Shown only when the favorites list is empty, as a hint to mark columns with the star icon.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 64.dp)
                        .padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // First line of the empty-favorites hint.
                    Text(
                        text = stringResource(R.string.no_favorite_columns_line1),
                        modifier = Modifier,
                        color = MaterialTheme.colorScheme.secondary,
                        textAlign = TextAlign.Center
                    )
                    // The second line sits in a Row so the star icon appears right after the text,
                    // showing which icon marks a favorite.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.no_favorite_columns_line2),
                            modifier = Modifier,
                            color = MaterialTheme.colorScheme.secondary,
                            textAlign = TextAlign.Center
                        )
                        Icon(
                            painter = painterResource(R.drawable.ic_star_outline),
                            contentDescription = null,
                            modifier = Modifier.padding(start = 2.dp),
                            tint = MaterialTheme.colorScheme.secondary
                        )
                    }
                }
            }
        }

        // The index is the note's position in audioNotes. It is the value compared with
        // selectedIndex and passed to onPlay.
        itemsIndexed(uiState.audioNotes) { index, audio ->
            if (isOpinionSection || uiState.sectionTitle == "Columnas Favoritas") {
                OpinionNoteInSection(
                    title = audio.title,
                    author = audio.subtitle,
                    isSelected = if (isReproducingNoteInSection) {
                        // Opinion sections highlight a row by index. In the favorites section, a
                        // row is highlighted when its title equals the current media title, but
                        // only if selectedIndex is set and smaller than the list size. A null
                        // index becomes 1000, so with 5 notes 1000 < 5 is false and no row is
                        // highlighted.
                        if (isOpinionSection) uiState.selectedIndex == index
                            else if ((uiState.selectedIndex ?: 1000) < uiState.audioNotes.size) currentMediaItemTitle == audio.title
                            else false
                    } else {
                        // If nothing from this section is playing, no row is highlighted.
                        false
                    },
                    isInFavoriteSection = !isOpinionSection,
                    isFavorite = uiState.favoriteEditorIds.contains(audio.editorId),
                    onClick = {
                        viewModel.updateSelectedIndex(index)
                        onPlay(uiState.audioNotes, index)
                    },
                    onFavorite = {
                        if (isOpinionSection.not()) {
                            // In the favorites section, a note without an editorId does nothing.
                            // Otherwise the in-memory set is updated first, so the icon changes at
                            // once, and the view model handles saving.
                            audio.editorId?.let { editorId ->
                                    viewModel.addFavoriteEditorId(audio.editorId)
                                    viewModel.triggerSaveFavoriteColumn(editorId)
                                }
                            }
                            else if (audio.editorId != null) {
                                // In the opinion section, saveFavoriteColumn runs in the screen's
                                // remembered scope, which is cancelled if the screen leaves
                                // composition.
                                viewModel.addFavoriteEditorId(audio.editorId)
                                coroutineScope.launch {
                                    viewModel.saveFavoriteColumn(audio.editorId)
                                }
                            }
                    },
                    onUnfavorite = {
                        if (isOpinionSection.not()) {
                            // This mirrors onFavorite for removal and also ignores notes without
                            // an editorId.
                            audio.editorId?.let { editorId ->
                                viewModel.removeFavoriteEditorId(audio.editorId)
                                viewModel.triggerRemoveFavoriteColumn(editorId)
                            }
                        } else if (audio.editorId != null){
                            // The in-memory removal happens before removeFavoriteColumn runs in
                            // the screen's scope.
                            viewModel.removeFavoriteEditorId(audio.editorId)
                            coroutineScope.launch {
                                viewModel.removeFavoriteColumn(audio.editorId)
                            }
                        }
                    }
                )
            } else {
                // Plain rows are highlighted only by an index match while this section is playing.
                NoteInSection(
                    note = audio,
                    isSelected = isReproducingNoteInSection && uiState.selectedIndex == index,
                    onClick = {
                        viewModel.updateSelectedIndex(index)
                        onPlay(uiState.audioNotes, index)
                    }
                )
            }
        }

        item {
            // This adds bottomPadding dp of space after the last row, so the last note can scroll
            // clear of the bottom area.
            Spacer(modifier = Modifier.padding(bottom = bottomPadding.dp))
        }
    }
}
