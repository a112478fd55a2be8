/*
 * Renders an expanded playlist note: a top bar with a back arrow and the section title, a cropped
 * cover image, and a play button. The composable keeps no state of its own. It reports user
 * actions only through the onNavigateBack and onPlay callbacks. The play button checks
 * connectivity each time it is tapped, so onPlay runs only while a network is reported available.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
fun ExpandedNoteItem(
    imgUrl: String?,
    sectionTitle: String,
    modifier: Modifier = Modifier,
    onNavigateBack: () -> Unit,
    onPlay: () -> Unit
) {

    // The context is read once during composition, because LocalContext can only be read inside a
    // composable. The click lambda below reuses it both for the connectivity query and for the
    // toast.
    val context = LocalContext.current

    // The caller's modifier comes first in the chain, so the tertiary background and the status
    // bar inset are added on top of whatever size or padding the caller set.
    Column(
        modifier = modifier
            .background(MaterialTheme.colorScheme.tertiary)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {

            IconButton(
                onClick = onNavigateBack,
                modifier = Modifier.padding(top = 1.dp)
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                    tint = colorResource(id = R.color.playlist_blue)
                )
            }

            Text(
                text = sectionTitle,
                color = MaterialTheme.colorScheme.secondary,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )

            // Horizontal padding of 24.dp on each side gives this empty spacer 48.dp of width.
            // That balances the back button on the left, so SpaceBetween keeps the title near the
            // middle of the row.
            Spacer(modifier = Modifier.padding(horizontal = 24.dp))

        }

        // The height is fixed at 200.dp. The 48.dp padding on each side means the image is 96.dp
        // narrower than the column.
        Box(
            modifier = Modifier
                .height(200.dp)
                .padding(horizontal = 48.dp)
        ) {

            val painter = painterResource(R.drawable.dummy)

            // Crop fills the rounded box and trims any overflow. The same drawable is shown while
            // loading and when the load fails.
            AsyncImage(
                model = imgUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp)),
                placeholder = painter,
                error = painterResource(R.drawable.dummy),
                contentScale = ContentScale.Crop
            )

        }

        Button(
            onClick = {
                when(getCurrentConnectivityState(context)) {
                    is NetworkConnectionState.Available -> onPlay()
                    is NetworkConnectionState.Unavailable -> Toast.makeText(context, R.string.audio_internet_error, Toast.LENGTH_SHORT).show()
                }

            },
            modifier = Modifier.padding(16.dp),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colorResource(id = R.color.playlist_blue)
            )

        ) {

        }

    }

}
