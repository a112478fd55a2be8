/*
 * Extension functions that give each playlist feed and each audio note a key and the content of
 * its row. Feeds are keyed by id and notes by sharePath, and the index is ignored for keys. Rows
 * pass a click with the note's index to a single onSectionClick callback, together with the feed's
 * name, its notes and sectionIs.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.ui.components.NoteItem
import com.tallevel.noticiasplay.playlists.ui.components.OpinionItem

/* Keys and rows of the classic home layout. */

fun PlaylistFeed.playlistFeedKey(index: Int): Any = id

/**
 * The opinion feed gets avatar rows, any other feed note cards; the favourite columns row follows
 * the first feed, as in the list layout.
 */
@Composable
fun PlaylistFeed.playlistFeedItem(
    index: Int,
    opinionSectionId: String,
    favorites: List<AudioNote>,
    onSectionClick: (String, List<AudioNote>, Int?, String) -> Unit
) {
    val onClick: (Int?) -> Unit = { onSectionClick(name, audioNotes, it, sectionIs) }
    // The feed whose id equals opinionSectionId gets avatar rows, with the subtitle shown as
    // author; every other feed gets note cards.
    if (id == opinionSectionId) {
        PlaylistOpinionSection(notes = audioNotes, title = name, onClick = onClick)
    } else {
        PlaylistNotesSection(notes = audioNotes, title = name, onClick = onClick)
    }
    // Index 0 is the first feed, so the favourites row appears once, right after it; clicking it
    // reports the fixed section "columnasfavoritas" with the favourites list.
    if (index == 0) {
        PlaylistFavoriteSection(notes = favorites, onClick = {
            onSectionClick("Columnas Favoritas", favorites, it, "columnasfavoritas")
        })
    }
}

/**
 * Used as a value during composition: for example, 24.playlistBottomPadding places a Spacer with
 * 24dp bottom padding, because the Int is read as a number of dp.
 */
val Int.playlistBottomPadding: Unit
    @Composable get() = Spacer(Modifier.padding(bottom = dp))

fun AudioNote.playlistNoteKey(index: Int): Any = sharePath

@Composable
fun AudioNote.playlistNoteItem(index: Int, onClick: (Int?) -> Unit) {
    NoteItem(title = title, imgUrl = prevUrl, onClick = { onClick(index) })
}

fun AudioNote.playlistOpinionNoteKey(index: Int): Any = sharePath

@Composable
fun AudioNote.playlistOpinionNoteItem(index: Int, onClick: (Int?) -> Unit) {
    OpinionItem(title = title, author = subtitle, imgUrl = prevUrl, onClick = { onClick(index) })
}

fun AudioNote.playlistFavoriteNoteKey(index: Int): Any = sharePath

@Composable
fun AudioNote.playlistFavoriteNoteItem(index: Int, onClick: (Int?) -> Unit) {
    OpinionItem(title = title, author = subtitle, imgUrl = prevUrl, onClick = { onClick(index) })
}
