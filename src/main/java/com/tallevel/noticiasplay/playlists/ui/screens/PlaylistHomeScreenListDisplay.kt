/*
 * Renders a scrolling list of playlist sections, each drawn by SectionHeaderListDisplay, where the
 * first item also carries an extra favorites section and the opinion section lists subtitles with
 * author names. All state is hoisted: collapse flags, section-queue flags and per-article queue
 * flags arrive as lists indexed by section position, and every interaction is reported back
 * through callbacks with that position. The favorites section has no position of its own, so it
 * uses slot 99 in all three state lists and in the callbacks.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.tallevel.noticiasplay.playlists.model.PlaylistFeed
import com.tallevel.noticiasplay.playlists.ui.components.SectionHeaderListDisplay

/**
 * Precondition: collapsedStates, queuedStates and articlesQueuedStates need an entry for each
 * section index and for index 99, and each inner list of articlesQueuedStates must cover every
 * article its section shows; a shorter list throws when that item is composed.
 */
@Composable
fun PlaylistHomeScreenListDisplay(
    currentMediaItemTitle: String,
    currentMediaItemSection: String,
    sections:List<PlaylistFeed>,
    favoriteColumns:List<String>,
    opinionSectionId:String,
    collapsedStates:List<Boolean>,
    queuedStates:List<Boolean>,
    articlesQueuedStates: List<List<Boolean>>,
    onChangeCollapsedState:(index:Int) -> Unit,
    onQueue:(index:Int) -> Unit,
    onQueueNote: (sectionIndex:Int, articleIndex:Int) -> Unit,
    onRemoveFromQueue: (sectionIndex:Int, articleIndex:Int) -> Unit
) {
    // Gives -1 when no section has the opinion id; getOrNull then yields null, favoriteNotes ends
    // up empty, and the opinionIdx branch below never matches any index.
    val opinionIdx = sections.indexOfFirst { it.id == opinionSectionId }
    val opinionSection = sections.getOrNull(opinionIdx)
    // Keeps only opinion notes whose editorId is in favoriteColumns, so the favorites are a subset
    // of the opinion section, in the same order.
    val favoriteNotes = opinionSection?.audioNotes?.filter { note ->
        note.editorId in favoriteColumns
    } ?: emptyList()

    LazyColumn(
        modifier=Modifier.fillMaxSize()
    ) {
        // Section ids serve as item keys, so they must be unique within sections, since Compose
        // rejects duplicate keys in a lazy list.
        itemsIndexed(
            items = sections,
            key = { _, section -> section.id }
        ) { index, feed ->
            when(index) {
                // Branches are checked in order, so an opinion section at position 0 gets this
                // layout rather than the opinion one. Example: ids [news, op, sport] with
                // opinionSectionId op gives opinionIdx 1, so item 0 takes this branch, item 1 the
                // opinion branch and item 2 the else branch.
                0 ->
                    Column(
                        modifier=Modifier,
                        verticalArrangement=Arrangement.Top,
                        horizontalAlignment=Alignment.Start
                    ) {
                        SectionHeaderListDisplay(
                            title=feed.name,
                            articles=feed.audioNotes.map { it.title },
                            currentMediaItemTitle = currentMediaItemTitle,
                            currentMediaItemSection = currentMediaItemSection,
                            isCollapsed=collapsedStates[index],
                            isQueued = queuedStates[index],
                            articlesQueuedStates = articlesQueuedStates[index],
                            onClick={ onChangeCollapsedState(index) },
                            onQueue = { onQueue(index) },
                            onQueueNote = {
                                if (articlesQueuedStates[index][it]) {
                                    // Tapping an article toggles it: a note already flagged as
                                    // queued is removed, otherwise it is queued, both by section
                                    // and article index.
                                    onRemoveFromQueue(index,it)
                                } else{
                                    onQueueNote(index,it)
                                }
                            }
                        )

                        // Favorites use the opinion layout, with subtitles as article lines and
                        // titles as authors, and address state and callbacks through the fixed
                        // index 99.
                        SectionHeaderListDisplay(
                            title = "Columnas Favoritas",
                            articles=favoriteNotes.map { it.subtitle },
                            currentMediaItemTitle = currentMediaItemTitle,
                            currentMediaItemSection = currentMediaItemSection,
                            authors=favoriteNotes.map { it.title },
                            isCollapsed=collapsedStates[99],
                            isQueued = queuedStates[99],
                            articlesQueuedStates = articlesQueuedStates[99],
                            onClick={ onChangeCollapsedState(99) },
                            onQueue = { onQueue(99) },
                            onQueueNote = {
                                if (articlesQueuedStates[99][it]) {
                                    // Flags here live under index 99, apart from those under
                                    // opinionIdx, so a note shown in both sections is tracked in
                                    // two separate lists.
                                    onRemoveFromQueue(99,it)
                                } else{
                                    onQueueNote(99,it)
                                }
                            }
                        )
                    }
                // Same layout as favorites but over every note of the opinion section, addressed
                // by its real index.
                opinionIdx ->
                    SectionHeaderListDisplay(
                        title=feed.name,
                        articles=feed.audioNotes.map { it.subtitle },
                        currentMediaItemTitle = currentMediaItemTitle,
                        currentMediaItemSection = currentMediaItemSection,
                        authors=feed.audioNotes.map { it.title },
                        isCollapsed=collapsedStates[index],
                        isQueued = queuedStates[index],
                        articlesQueuedStates = articlesQueuedStates[index],
                        onClick={ onChangeCollapsedState(index) },
                        onQueue = { onQueue(index) },
                        onQueueNote = {
                            if (articlesQueuedStates[index][it]) {
                                onRemoveFromQueue(index,it)
                            } else{
                                onQueueNote(index,it)
                            }
                        }
                    )

                else ->
                    SectionHeaderListDisplay(
                        title=feed.name,
                        articles=feed.audioNotes.map { it.title },
                        currentMediaItemTitle = currentMediaItemTitle,
                        currentMediaItemSection = currentMediaItemSection,
                        isCollapsed=collapsedStates[index],
                        isQueued = queuedStates[index],
                        articlesQueuedStates = articlesQueuedStates[index],
                        onClick={ onChangeCollapsedState(index) },
                        onQueue = { onQueue(index) },
                        onQueueNote = {
                            if (articlesQueuedStates[index][it]) {
                                // Sections other than the first and the opinion one list note
                                // titles only, with no authors, but toggle queue state the same
                                // way.
                                onRemoveFromQueue(index,it)
                            } else{
                                onQueueNote(index,it)
                            }
                        }
                    )
            }
        }
    }
}
