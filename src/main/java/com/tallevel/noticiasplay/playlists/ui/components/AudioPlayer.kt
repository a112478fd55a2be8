/*
 * Draws a bottom audio player card in Jetpack Compose: a scrolling title, a seek bar with elapsed
 * and total time, and a row with playback speed, previous, play or pause, next and queue position.
 * AudioPlayer holds no playback state of its own. It shows the values it is given and reports taps
 * and seeks through its callback parameters. The only local state is the slider position, which
 * follows progress except while the user drags, and the dragged value goes to onSeekTo when the
 * drag ends. Times are whole seconds, turned into minutes:seconds text by getDurationFormatted and
 * formatDuration.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R
import java.util.Locale
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The caller must recompose with new progress values for the bar and elapsed label to move.
 * duration and progress are treated as seconds by the labels. The slider's range is 0..duration,
 * so onSeekTo receives a value in the same unit as duration, as a Float.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AudioPlayer(
    modifier: Modifier = Modifier,
    windowSizeClass: WindowWidthSizeClass,
    isPlayerExpanded: Boolean,
    isPlaying: Boolean,
    isPreviousEnabled: Boolean,
    isNextEnabled: Boolean,
    title: String,
    duration: Int,
    progress: Int,
    playbackSpeed: Float,
    queuePosition: Int,
    queueLength: Int,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onPlayNext: () -> Unit,
    onPlayPrevious: () -> Unit,
    onSeekTo: (Float) -> Unit,
    onChangePlaybackSpeed: () -> Unit
) {
    // Seeded from progress only on first composition; after that, the LaunchedEffect below and the
    // slider callbacks are what change it.
    val sliderPosition = remember { mutableFloatStateOf(progress.toFloat()) }
    // Set on the first onValueChange of a drag and cleared in onValueChangeFinished. While it is
    // true, incoming progress values are ignored, so the thumb does not jump back under the user's
    // finger.
    val isDragging = remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    // The last clause alone decides the result, so this is true for every size class except
    // Expanded. Only Expanded windows get the landscape styling.
    val isPortrait = windowSizeClass == WindowWidthSizeClass.Compact || windowSizeClass == WindowWidthSizeClass.Medium || windowSizeClass != WindowWidthSizeClass.Expanded
    val isLandscape = !isPortrait

    // Runs each time progress changes; while the thumb is being dragged the dragged position is
    // kept.
    LaunchedEffect(progress) {
        if (!isDragging.value) {
            sliderPosition.floatValue = progress.toFloat()
        }
    }

    Row(
        verticalAlignment = Alignment.Top
    ) {
        // In landscape with the player collapsed, this spacer (weight 4) sits beside the card
        // (weight 6), so the card takes the right 6/10 of the width. Otherwise the card is the
        // only weighted child and fills the row.
        if (!isPlayerExpanded && isLandscape) {
            Spacer(modifier = Modifier.weight(4f))
        }

        // Portrait gives rounded top corners, a 12dp shadow and an invisible border. Landscape
        // gives square corners, no shadow and a thin outline in the secondary color.
        Card(
            modifier = modifier
                .weight(6f),
            shape =
                if (isPortrait)
                    RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)
                else
                    RoundedCornerShape(0.dp),
            colors =
                CardDefaults
                    .cardColors(
                        containerColor = MaterialTheme.colorScheme.tertiary,
                        contentColor = MaterialTheme.colorScheme.secondary,
                    ),
            elevation =
                if (isPortrait)
                    CardDefaults.cardElevation(
                        defaultElevation = 12.dp
                    )
                else
                    CardDefaults.cardElevation(
                        defaultElevation = 0.dp
                    ),
            border =
                if (isLandscape)
                    BorderStroke(
                        width = 0.4f.dp,
                        color =
                            MaterialTheme.colorScheme.secondary
                    )
                else
                    BorderStroke(
                        width = 0.dp,
                        color = Color.Transparent
                    )

        ) {
            // navigationBarsPadding keeps the controls above the system navigation bar when the
            // card reaches the bottom of the screen.
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.tertiary)
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp)
                    .padding(top = 8.dp)
                    .navigationBarsPadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The +10dp offset here and the -10dp offset on the controls row move both rows
                // toward the slider when drawn, without changing the space the layout reserves for
                // them.
                MarqueeText(
                    text = title,
                    modifier = Modifier.offset(y = 10.dp)
                )

                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows progress, not sliderPosition, so during a drag this label keeps
                    // showing the playback position rather than the dragged one.
                    Text(
                        text = getDurationFormatted(progress),
                        modifier = Modifier.padding(end = 8.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // Continuous slider (steps = 0) over 0..duration. For example, with duration
                    // 212 and progress 84, the thumb sits at about 40% of the track. Each drag
                    // event updates only the local position. The seek is reported once, on
                    // release, with the last dragged value. If duration is 0, the range collapses
                    // to 0f..0f.
                    Slider(
                        value = sliderPosition.floatValue,
                        onValueChange = {
                            isDragging.value = true
                            sliderPosition.floatValue = it
                        },
                        modifier = Modifier.weight(1f),
                        onValueChangeFinished = {
                            isDragging.value = false
                            onSeekTo(sliderPosition.floatValue)
                        },
                        colors =
                            SliderDefaults.colors(
                                thumbColor = colorResource(R.color.playlist_blue),
                                activeTrackColor = colorResource(R.color.playlist_blue),
                                inactiveTickColor = Color.Gray
                            ),
                        steps = 0,
                        thumb = {
                            SliderDefaults.Thumb(
                                interactionSource = interactionSource,
                                colors =
                                    SliderDefaults.colors(
                                        thumbColor = colorResource(R.color.playlist_blue)
                                    ),
                                thumbSize = DpSize(16.dp, 16.dp)
                            )
                        },
                        valueRange = 0f..duration.toFloat()
                    )

                    Text(
                        text = getDurationFormatted(duration),
                        modifier = Modifier.padding(start = 8.dp),
                        color = Color.Gray,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .offset(y = -10.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // This 56dp speed box and the 56dp queue label at the other end, with the two
                    // weighted spacers between them, keep the three buttons centred in the row.
                    // The whole box is the tap target for onChangePlaybackSpeed.
                    Row(
                        modifier = Modifier
                            .width(56.dp)
                            .clickable(onClick = onChangePlaybackSpeed),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Uses Float's default text, so 1.0f shows as "1.0 x" and 1.5f as "1.5 x".
                        Text(
                            text = "$playbackSpeed x",
                            color = MaterialTheme.colorScheme.secondary,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Start,
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }

                    Spacer(modifier = Modifier.weight(1f))

                    // Greyed out and untappable when isPreviousEnabled is false.
                    IconButton(
                        onClick = onPlayPrevious,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        enabled = isPreviousEnabled
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_previous),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    // A single button serves both actions: while playing it calls onPause and
                    // shows the pause icon; otherwise it calls onResume and shows the play icon.
                    // It has no enabled flag, so it can always be tapped.
                    IconButton(
                        onClick = if (isPlaying) onPause else onResume,
                        modifier = Modifier.padding(horizontal = 36.dp)
                    ) {
                        Icon(
                            painter = painterResource(
                                id = if (isPlaying) R.drawable.ic_pause else R.drawable.ic_play
                            ),
                            contentDescription = null,
                            modifier = Modifier.size(32.dp)
                        )
                    }

                    // Greyed out and untappable when isNextEnabled is false, mirroring the
                    // previous button.
                    IconButton(
                        onClick = onPlayNext,
                        modifier = Modifier.padding(horizontal = 8.dp),
                        enabled = isNextEnabled
                    ) {
                        Icon(
                            painter = painterResource(R.drawable.ic_next),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp)
                        )
                    }

                    Spacer(modifier = Modifier.weight(1f))

                    // Prints both numbers exactly as passed, for example "2 de 10". No conversion
                    // between zero-based and one-based positions happens here.
                    Text(
                        text = "$queuePosition de $queueLength",
                        modifier = Modifier.width(56.dp),
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.End,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
        }
    }
}

/**
 * Shows the text upper-cased on one line. basicMarquee scrolls it sideways at 40dp per second only
 * when it is wider than the space available, so short titles stay still. The padding is applied
 * before the marquee, so the scrolling text is clipped inside that inset.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MarqueeText(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier
            .padding(bottom = 8.dp)
            .padding(horizontal = 8.dp)
            .basicMarquee(velocity = 40.dp),
        color = MaterialTheme.colorScheme.secondary,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        style = MaterialTheme.typography.bodyLarge
    )
}

/**
 * Treats the Int as seconds. For example, 212 becomes "3:32" and 84 becomes "1:24".
 */
fun getDurationFormatted(duration: Int): String =
    duration.toDuration(DurationUnit.SECONDS).formatDuration()

/**
 * Minutes are not wrapped into hours, so 3725 seconds gives "62:05". The seconds are zero-padded
 * to two digits. Locale.ROOT keeps the digits in plain ASCII whatever the device language.
 */
fun Duration.formatDuration(): String {
    val minutes = this.inWholeMinutes
    val seconds = this.inWholeSeconds % 60
    return String.format(Locale.ROOT, "%d:%02d", minutes, seconds)
}

/**
 * Compact width makes this the portrait layout, and isPlayerExpanded is true, so no side spacer
 * appears. It should show "1:24" and "3:32" around the bar, the pause icon and "2 de 10".
 */
@Preview(showBackground = true)
@Composable
fun AudioPlayerPreview() {
    AudioPlayer(
        windowSizeClass = WindowWidthSizeClass.Compact,
        title = "Esto es una prueba. Esto es una prueba",
        duration = 212,
        progress = 84,
        playbackSpeed = 1.0f,
        queuePosition = 2,
        queueLength = 10,
        isPlayerExpanded = true,
        isPlaying = true,
        isPreviousEnabled = true,
        isNextEnabled = true,
        onPause = {},
        onResume = {},
        onPlayNext = {},
        onPlayPrevious = {},
        onSeekTo = {},
        onChangePlaybackSpeed = {}
    )
}
