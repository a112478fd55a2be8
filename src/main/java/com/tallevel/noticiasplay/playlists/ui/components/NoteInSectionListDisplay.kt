package com.tallevel.noticiasplay.playlists.ui.components

import android.widget.Toast
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.utils.NetworkConnectionState
import com.tallevel.noticiasplay.playlists.utils.getCurrentConnectivityState

/**
 * Displays the public and accessibility representation of a [Note], when it's in the list of notes of a [Section].
 * The color of the components changes depending on whether is playing or not, and the icon that represents the note's queued state
 * also changes whether it is added or not.
 * The composable is interactive, when tapped with a network connection available it executes the given [onQueue] lambda,
 * otherwise it shows a toast with a connection error.
 * @see [AnimatedContent]
 */
@Composable
fun NoteInSectionListDisplay(
    title: String,
    modifier: Modifier = Modifier,
    author: String? = null,
    isPlaying: Boolean = false,
    isQueued: Boolean = false,
    onQueue: () -> Unit
) {
    // One animated color tints the wave icon, both texts and the queue icon, so they fade together
    // between blue and secondary when playback changes.
    val color = animateColorAsState(
        targetValue = if (isPlaying) colorResource(R.color.playlist_blue) else MaterialTheme.colorScheme.secondary,
        label = "noteInSectionListDisplayColor"
    )
    // The drawable id is the AnimatedContent target, so flipping isQueued crossfades between
    // checked and unchecked icons.
    val isQueuedIcon = if (isQueued) R.drawable.ic_circle_checked else R.drawable.ic_circle_unchecked
    val context = LocalContext.current

    // Height is fixed: 40dp fits title plus author on two lines, 24dp fits the title alone.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable{
                // Connectivity is read at tap time, not at composition, so [onQueue] is never
                // called while offline; an unavailable network only shows the toast.
                when(getCurrentConnectivityState(context)) {
                    is NetworkConnectionState.Available -> onQueue()
                    is NetworkConnectionState.Unavailable -> {
                        Toast.makeText(context, R.string.audio_internet_error, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .height(if (author != null) 40.dp else 24.dp),
        verticalAlignment = Alignment.CenterVertically
    ){
        // The wave icon appears only while playing and is decorative, so it has no content
        // description.
        if (isPlaying) {
            Icon(
                painter = painterResource(id = R.drawable.ic_audio_wave),
                contentDescription = null,
                tint = color.value,
                modifier = Modifier
                    .padding(end = 8.dp)
                    .weight(1f)
            )
        }
        // Weight 9 against the icons' weight 1 each gives the text 9/11 of the row while playing,
        // and 9/10 when the wave icon is absent.
        Column(
            modifier = Modifier.weight(9f),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            // Single line with ellipsis keeps long titles inside the fixed row height.
            Text(
                text = title,
                color = color.value,
                style = MaterialTheme.typography.bodyMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            author?.let {
                Text(
                    text = it,
                    color = color.value,
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
        // The icon runs the same connectivity check as the row, so tapping either one queues the
        // note the same way.
        IconButton(
            onClick = {
                when(getCurrentConnectivityState(context)) {
                    is NetworkConnectionState.Available -> onQueue()
                    is NetworkConnectionState.Unavailable -> {
                        Toast.makeText(context, R.string.audio_internet_error, Toast.LENGTH_SHORT).show()
                    }
                }
            },
            modifier = Modifier.weight(1f)
        ) {
            AnimatedContent(
                targetState = isQueuedIcon,
                label = "noteInSectionQueuedIcon"
            ) { iconRes ->
                Icon(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    tint = color.value,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}

/**
 * Preview of the [NoteInSectionListDisplay] with the [Note] not added to the queue, and the title and author wrapped within a single line.
 * Uses the default values in the @Preview annotation.
 * @see [Preview]
 */
@Preview
@Composable
fun NoteInSectionListDisplayPreview() =
    NoteInSectionListDisplay(
        title = "Esta es una nota prueba",
        author = "M.A. Kiavelo",
        isPlaying = true,
        onQueue = {}
    )
