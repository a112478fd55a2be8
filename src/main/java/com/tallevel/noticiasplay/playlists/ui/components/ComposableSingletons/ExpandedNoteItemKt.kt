/*
 * Supplies the shared arrow icon and "Reproducir" label for a note item in its normal layout. The
 * arrow matches the expanded variant exactly, while the label differs only in font weight and type
 * style, so edits in one file do not carry over to the other.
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

object ExpandedNoteItemKt {
    /**
     * Kept identical to ExpandedNoteItemExpandedKt.lambda1; change both if the arrow should look
     * the same in both states.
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
     * Uses Medium weight with bodyLarge, unlike the expanded label's Normal weight with
     * labelLarge; the white color is fixed and ignores the theme.
     */
    @JvmField
    val lambda2: @Composable RowScope.() -> Unit = {
        Text(
            text = "Reproducir",
            modifier = Modifier.padding(8.dp),
            color = Color.White,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
