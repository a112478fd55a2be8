/*
 * Draws a toolbar row whose only visible control is an icon button pushed to the far end. The icon
 * is chosen from displayMode, and a tap calls onToggleDisplayMode. The caller owns the flag, so
 * the icon changes only when the caller recomposes this with a new displayMode.
 */
package com.tallevel.noticiasplay.playlists.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

@Composable
fun HomeScreenToolbar(
    modifier: Modifier = Modifier,
    displayMode: Boolean = true,
    onToggleDisplayMode: () -> Unit
) {
    // True, the default, picks ic_view_list; false picks ic_grid_display_mode.
    val displayModeIcon = if (displayMode) {
        R.drawable.ic_view_list
    } else {
        R.drawable.ic_grid_display_mode
    }
    Row(modifier = modifier, horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The weighted spacer takes all free width, so the button sits at the end of the row even
        // though the arrangement is Start.
        Spacer(Modifier.weight(1f))
        IconButton(
            onClick = onToggleDisplayMode,
            modifier = Modifier.padding(8.dp)
        ) {
            // Keyed on the drawable id, so it animates only when the id changes. The lambda's
            // state is the target id, so each side of a transition draws its own icon.
            // Color.Unspecified keeps the drawable's own colours.
            AnimatedContent(displayModeIcon, label = "displayModeIcon") { state ->
                Icon(
                    painter = painterResource(state),
                    contentDescription = "sort",
                    tint = Color.Unspecified,
                    modifier = Modifier.padding(2.dp)
                )
            }
        }
    }
}
