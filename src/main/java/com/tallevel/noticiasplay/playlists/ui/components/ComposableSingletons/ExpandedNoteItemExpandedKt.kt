/*
 * Supplies two shared composable slots for the expanded state of a note item: a small arrow icon
 * and a "Reproducir" label. They hold no state and read only theme values, so they can be passed
 * into rows or buttons anywhere.
 */
package com.tallevel.noticiasplay.playlists.ui.components.ComposableSingletons

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

object ExpandedNoteItemExpandedKt {
    /**
     * The arrow drawable is turned 270 degrees and tinted with the theme's secondary color, read
     * at each composition, so it follows theme changes.
     */
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_arrow),
            contentDescription = null,
            modifier = Modifier
                .rotate(270f)
                .size(16.dp),
            tint = MaterialTheme.colorScheme.secondary,
        )
    }

    /**
     * The RowScope receiver lets this fill content slots typed that way, such as a material3
     * Button's; the text color is fixed white and ignores the theme.
     */
    @JvmField
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reproducir",
            modifier = Modifier.padding(8.dp),
            color = Color.White,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
