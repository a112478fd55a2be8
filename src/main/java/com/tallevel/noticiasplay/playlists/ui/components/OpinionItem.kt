/*
 * Renders a tappable 260dp-wide row with a round cropped image beside the author's name in
 * capitals and a gray title of up to two lines, and calls onClick when the row is tapped.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.util.Locale

@Composable
fun OpinionItem(
    title: String,
    author: String,
    imgUrl: String,
    onClick: () -> Unit
) {
    // The padding comes after clickable, so the tap area and ripple cover the padded space too,
    // and the 260dp width includes the 12dp end padding.
    Row(
        modifier = Modifier
            .width(260.dp)
            .clickable { onClick() }
            .padding(end = 12.dp)
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null contentDescription, accessibility services skip the image; Crop fills the
        // 64dp square before the circle clip is applied.
        AsyncImage(
            model = imgUrl,
            contentDescription = null,
            modifier = Modifier
                .size(64.dp)
                .clip(CircleShape),
            contentScale = ContentScale.Crop
        )

        Column(
            modifier = Modifier.padding(start = 8.dp)
        ) {
            // Locale.ROOT keeps the result the same on every device, so a Turkish locale does not
            // turn "i" into a dotted capital.
            Text(
                text = author.uppercase(Locale.ROOT),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1
            )
            // No overflow is set, so text past two lines is clipped without an ellipsis.
            Text(
                text = title,
                style = MaterialTheme.typography.bodyMedium,
                color = Color.Gray,
                maxLines = 2
            )
        }
    }
}
