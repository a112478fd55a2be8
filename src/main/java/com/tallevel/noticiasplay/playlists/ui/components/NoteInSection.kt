/*
 * Renders one AudioNote as a tappable title row with a divider below it. A tap is allowed only
 * after the network state is read at that moment: Available runs onClick, Unavailable shows a
 * toast. The caller's modifier goes to the Row, not the outer Column.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.utils.NetworkConnectionState
import com.tallevel.noticiasplay.playlists.utils.getCurrentConnectivityState

@Composable
fun NoteInSection(note: AudioNote, isSelected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {

    val context = LocalContext.current

    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = modifier
                .clickable {
                    // Connectivity is queried on each tap rather than observed, so a network
                    // change does not recompose the row.
                    val currentConnectivityState = getCurrentConnectivityState(context)
                    // Any state that is neither Available nor Unavailable falls through both
                    // branches, and the tap does nothing.
                    if (currentConnectivityState is NetworkConnectionState.Available) {
                        onClick()
                    } else if (currentConnectivityState is NetworkConnectionState.Unavailable) {
                        // Shows a short toast built from the string resource instead of calling
                        // onClick.
                        Toast.makeText(context, R.string.audio_internet_error, Toast.LENGTH_SHORT).show()
                    }
                }
                .padding(horizontal = 16.dp)
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
            // The weight lets the title fill the row's width. Long titles stop at two lines with
            // an ellipsis. Selection switches the colour from the theme's secondary to
            // playlist_blue.
            Text(
                note.title,
                modifier = Modifier
                    .weight(1f),
                color = if (isSelected) colorResource(R.color.playlist_blue) else MaterialTheme.colorScheme.secondary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )

        }
        // Adds 8dp above and below the 1dp line, on top of the row's own 16dp vertical padding.
        // Because that padding comes after clickable, the padded area is tappable.
        HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp), thickness = 1.dp)
    }
}
