/*
 * Shows one tappable news card, 180dp wide, with a remotely loaded cropped image above a title;
 * tapping anywhere on the card calls the caller's onClick.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tallevel.noticiasplay.R

@Composable
fun NoteItem(title: String,
             imgUrl: String,
             onClick: ()->Unit){

    // Clickable sits on the whole Column, so taps on the image or the title both reach onClick.
    Column(modifier = Modifier
        .width(180.dp)
        .clickable { onClick() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {

        // The image area is fixed at 180 by 132dp, so every card keeps the same image size.
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(132.dp),
            contentAlignment = Alignment.TopStart) {

            // Padding comes after clip, so the rounded shape spans the full 132dp while the image
            // fills the top 124dp, leaving an 8dp gap above the title.
            AsyncImage(model = imgUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(8.dp))
                    .padding(bottom = 8.dp),
                placeholder = painterResource(id = R.drawable.dummy),
                error = painterResource(id = R.drawable.ic_broken_image),
                contentScale = ContentScale.Crop,
                )
        }
        // A fixed 60dp height with at most three lines keeps cards level; longer titles end in an
        // ellipsis.
        Text(text = title,
            modifier = Modifier.height(60.dp),
            textAlign = TextAlign.Start,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
