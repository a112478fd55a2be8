/*
 * Full-height screen with a back arrow, a section title, a large cover image and a play button,
 * stacked top to bottom. Navigation and playback stay with the caller through onNavigateBack and
 * onPlay, and the composable keeps no state of its own. A play tap checks connectivity at that
 * moment. It calls onPlay only when a network is available and shows a short toast otherwise. The
 * cover loads asynchronously from imgUrl, with a local drawable shown while it loads and if it
 * fails.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.utils.NetworkConnectionState
import com.tallevel.noticiasplay.playlists.utils.getCurrentConnectivityState

@Composable
fun ExpandedNoteItemExpanded(
    imgUrl: String?,
    sectionTitle: String,
    modifier: Modifier = Modifier,
    onNavigateBack: () -> Unit,
    onPlay: () -> Unit
) {
    // Read during composition because LocalContext.current cannot be called inside the
    // non-composable onClick lambda, which needs the context for the connectivity check and the
    // Toast.
    val context = LocalContext.current
    // statusBarsPadding keeps the header row clear of the system status bar; children are stacked
    // from the top and centred horizontally.
    Column(
        modifier
            .background(MaterialTheme.colorScheme.tertiary)
            .fillMaxHeight()
            .statusBarsPadding(),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // SpaceBetween places the back button at the start, the title in the middle and the spacer
        // at the end.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                modifier = Modifier.padding(top = 1.dp),
                onClick = onNavigateBack,
            ) {
                Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null, tint = Color.Black)
            }

            Text(
                text = sectionTitle,
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
            // 24dp on each side gives an empty slot about 48dp wide that roughly balances the back
            // button, so the title sits near the centre.
            Spacer(Modifier.padding(horizontal = 24.dp))
        }
        // weight(1f) gives the image box all height left over by the header, button and bottom
        // spacer, so the image shrinks instead of pushing the button off screen.
        Box(
            modifier = Modifier
                .padding(horizontal = 48.dp, vertical = 16.dp)
                .weight(1f),
            contentAlignment = Alignment.TopStart,
        ) {
            // The same dummy drawable serves as placeholder and error image, so a failed load
            // looks the same as one still in progress; Crop fills the box and trims overflow.
            AsyncImage(
                model = imgUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                placeholder = painterResource(R.drawable.dummy),
                error = painterResource(R.drawable.dummy),
                contentScale = ContentScale.Crop
            )
        }
        val shape = RoundedCornerShape(8.dp)
        // Connectivity is queried on every click rather than remembered, so the result reflects
        // the network state at the moment of the tap.
        Button(
            onClick = {
                // Playback only starts when a network connection is available
                when (getCurrentConnectivityState(context)) {
                    is NetworkConnectionState.Available -> {
                        onPlay()
                    }

                    is NetworkConnectionState.Unavailable -> {
                        Toast.makeText(
                            context,
                            R.string.audio_internet_error,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            },
            modifier = Modifier
                .height(80.dp)
                .padding(8.dp), shape = shape,
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(R.color.playlist_blue)
            )
        ) {
            Icon(
                painter = painterResource(R.drawable.play_white),
                contentDescription = null,
                tint = Color.White
            )
            // The label colour is the same tertiary colour as the screen background.
            Text(
                text = "MI BOLETÍN",
                color = MaterialTheme.colorScheme.tertiary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.padding(horizontal = 8.dp),
            )
        }
        // 16dp of vertical padding on both sides leaves a 32dp gap below the button.
        Spacer(Modifier.padding(vertical = 16.dp))
    }
}
