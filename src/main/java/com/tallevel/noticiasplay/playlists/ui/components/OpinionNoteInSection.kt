package com.tallevel.noticiasplay.playlists.ui.components

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.utils.NetworkConnectionState
import com.tallevel.noticiasplay.playlists.utils.getCurrentConnectivityState

/**
 * A composable that represents a single opinion note item in a list of opinion notes.
 *
 * The composable displays the note's title and author, and allows the user to mark the note as a favorite by clicking on the star icon.
 * When the star is clicked outside the favorites section, the [onFavorite] or [onUnfavorite] callback is called according to the new marked state.
 * When the composable is disposed, the [onUnfavorite] callback is called if the note is no longer marked and the note is in the favorites section.
 *
 * @param title The title of the opinion note.
 * @param author The author of the opinion note.
 * @param isSelected Whether the texts are shown with the selected color.
 * @param isFavorite A flag indicating whether the note is marked as a favorite or not.
 * @param modifier A [Modifier] instance to customize the layout of the composable.
 * @param onClick The callback function for handling click events on the opinion note item.
 * @param isInFavoriteSection A flag indicating whether the note is in the "Favorites" section.
 * @param onFavorite The callback function for when the note is marked as a favorite.
 * @param onUnfavorite The callback function for when the note is unmarked as a favorite.
 */
@Composable
fun OpinionNoteInSection(
    title: String,
    author: String,
    isSelected: Boolean,
    isFavorite: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    isInFavoriteSection: Boolean,
    onFavorite: () -> Unit,
    onUnfavorite: () -> Unit,

    ) {
    val context = LocalContext.current
    // The star state is seeded from isFavorite only on first composition; later changes to
    // isFavorite do not reset it, because remember has no key.
    var marked by remember { mutableStateOf(isFavorite) }
    var currentPainter = if (marked) R.drawable.ic_star_filled else R.drawable.ic_star_outline

    LaunchedEffect(marked) {
        currentPainter = if (marked) R.drawable.ic_star_filled else R.drawable.ic_star_outline
    }

    // Keyed on Unit, so this runs once per entry in composition. onDispose reads the current
    // marked state, but isInFavoriteSection and onUnfavorite come from the first composition.
    DisposableEffect(Unit) {
        // Inside the favorites section, unfavoriting waits until the item leaves composition. The
        // row stays listed while the user can still re-mark it, and a re-marked note is never
        // reported.
        onDispose {
            if (!marked && isInFavoriteSection) {
                onUnfavorite()
            }
        }
    }

    Column {
        Row(
            modifier = modifier
                .clickable {
                    // Connectivity is checked at tap time. When it is unavailable, onClick is
                    // never called and a short toast is shown instead.
                    when (getCurrentConnectivityState(context)) {
                        is NetworkConnectionState.Available -> onClick()
                        is NetworkConnectionState.Unavailable -> Toast.makeText(
                            context,
                            R.string.audio_internet_error,
                            Toast.LENGTH_SHORT
                        ).show()

                    }
                }
                .padding(horizontal = 16.dp)
                .padding(vertical = 8.dp)
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically
        )
        {
            // Weights split the width left after the icon button 8:1, giving the texts 8/9 of it
            // and the spacer 1/9.
            Column(
                modifier = Modifier
                    .weight(8f)
            ) {
                Text(
                    text = author.uppercase(),
                    color = if (isSelected) colorResource(R.color.playlist_blue) else MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )

                Text(
                    text = title,
                    color = if (isSelected) colorResource(R.color.playlist_blue) else MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }

            Spacer(Modifier.weight(1f))
            // Local state always flips. Callbacks fire immediately only outside the favorites
            // section; inside it, onDispose reports the final state.
            IconButton(onClick = {
                marked = !marked
                if (!isInFavoriteSection) {
                    if (marked) {
                        onFavorite()
                    } else {
                        onUnfavorite()
                    }
                }
            }) {
                // Keyed by drawable id, so the icon animates only when the star switches between
                // filled and outline.
                AnimatedContent(targetState = currentPainter, label = "favoriteIcon") { painter ->
                    Icon(
                        painter = painterResource(id = painter),
                        contentDescription = "Icon",
                        tint = colorResource(id = R.color.playlist_grey),
                    )
                }
            }
        }
        HorizontalDivider(
            modifier = Modifier.padding(vertical = 8.dp),
            thickness = 1.dp,
        )
    }

}
