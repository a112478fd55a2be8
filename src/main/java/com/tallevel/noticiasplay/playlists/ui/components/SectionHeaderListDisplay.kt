/*
 * Draws one playlist section as a collapsible card. A header row holds an expand toggle, the title
 * and a queue toggle; when expanded, a body lists one NoteInSectionListDisplay row per article.
 * The caller owns all state: collapse, queued and per-article queued flags come in as parameters,
 * and taps go back through onClick, onQueue and onQueueNote. Card height and header colour animate
 * toward targets derived from those flags.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

/**
 * Rows are looked up by position in articles, so articlesQueuedStates, and authors when non-empty,
 * must be at least as long as articles or indexing throws. The default queued list holds 100 false
 * flags.
 */
@Composable
fun SectionHeaderListDisplay(
    title: String,
    articles: List<String>,
    currentMediaItemTitle: String,
    currentMediaItemSection: String,
    modifier: Modifier = Modifier,
    authors: List<String> = listOf(),
    isCollapsed: Boolean = true,
    isQueued: Boolean = false,
    articlesQueuedStates: List<Boolean> = MutableList(100) { false },
    onClick: () -> Unit,
    onQueue: () -> Unit,
    onQueueNote: (index: Int) -> Unit
) {
    // Header height plus a fixed height per article
    var cardHeightExpanded = if (authors.isEmpty()) {
        (52 + articles.size * 52).dp
    } else {
        (52 + articles.size * 68).dp
    }

    // Collapsed, only the 52dp header shows. Expanded, the target comes from the estimate above:
    // three articles with authors give 52 + 3 * 68 = 256dp, and without authors 52 + 3 * 52 =
    // 208dp.
    val cardHeight by animateDpAsState(
        targetValue = if (isCollapsed) 52.dp else cardHeightExpanded,
        label = "cardExpansion"
    )

    // Only the header background signals the queued state; the card body keeps the fixed dark grey
    // set below.
    val headerColor by animateColorAsState(
        targetValue = colorResource(if (isQueued) R.color.playlist_list_display_headers else R.color.darkgray),
        label = "cardQueued"
    )

    // This drawable id is the state key for the AnimatedContent in the header, so changing it
    // plays the icon transition.
    val queued = if (isQueued) R.drawable.ic_circle_checked else R.drawable.ic_circle_unchecked

    val elevation = CardDefaults.cardElevation(
        defaultElevation = 12.dp
    )

    val colors = CardDefaults.cardColors(
        containerColor = colorResource(R.color.darkgray),
        contentColor = MaterialTheme.colorScheme.secondary
    )

    // The card's height is pinned to the animated value, so the body gets no more room than that
    // value allows at each frame.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                vertical = 8.dp,
                horizontal = 16.dp
            )
            .height(cardHeight),
        colors = colors,
        elevation = elevation
    ) {
        Column {
            Row(
                modifier = Modifier
                    .background(headerColor)
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The arrow points down while collapsed and up while expanded. The caller is
                // expected to flip isCollapsed in onClick.
                IconButton(onClick = onClick) {
                    Icon(
                        painter = if (isCollapsed) painterResource(R.drawable.arrow_down) else painterResource(R.drawable.arrow_up),
                        contentDescription = null
                    )
                }
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.secondary,
                )
                // The weighted spacer takes all leftover width, pushing the queue button to the
                // far end of the header.
                Spacer(modifier = Modifier.weight(1f))
                IconButton(onClick = onQueue) {
                    AnimatedContent(
                        label = "queuedIcon",
                        targetState = queued
                    ) { icon ->
                        Icon(painterResource(icon), "")
                    }
                }
            }
            // The body is composed only while expanded. On collapse it leaves composition at once
            // while the height animates down to 52dp.
            if (!isCollapsed) {
                HorizontalDivider(
                    thickness = 2.dp,
                    color = colorResource(R.color.divider_light)
                )
                Column(Modifier.onGloballyPositioned {
                    cardHeightExpanded = it.size.height.dp
                }) {

                    // The index ties each row to its author, its queued flag and the
                    // onQueueNote(index) callback.
                    articles.forEachIndexed { index, article ->
                        if (authors.isNotEmpty()) {
                            val author = authors[index]
                            val isItemRunning =
                                currentMediaItemTitle == authors[index] && currentMediaItemSection == title
                            val isItemQueued = articlesQueuedStates[index]
                            NoteInSectionListDisplay(
                                title = article,
                                author = author,
                                isPlaying = isItemRunning,
                                isQueued = isItemQueued,
                                onQueue = { onQueueNote(index) }
                            )
                        } else {
                            // A row shows as playing only when both the current media title equals
                            // the article text and the current section equals this section's
                            // title. So the same headline in another section is not highlighted.
                            val isItemRunning =
                                currentMediaItemTitle == article && currentMediaItemSection == title
                            val isItemQueued = articlesQueuedStates[index]
                            NoteInSectionListDisplay(
                                title = article,
                                isPlaying = isItemRunning,
                                isQueued = isItemQueued,
                                onQueue = { onQueueNote(index) }
                            )
                        }
                        // Dividers go only between rows: three articles get two dividers and none
                        // after the last.
                        if (index != articles.size - 1) {
                            HorizontalDivider(
                                modifier = Modifier
                                    .padding(horizontal = 8.dp),
                                thickness = .5.dp,
                                color = colorResource(R.color.divider_light)
                            )
                        }
                    }
                }
            }
        }
    }
}
