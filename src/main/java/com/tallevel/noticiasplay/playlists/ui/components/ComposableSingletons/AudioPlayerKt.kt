/*
 * Keeps two shared, stateless icon lambdas for an audio player; both draw the skip-previous
 * drawable at 32 dp with no content description, so screen readers skip them.
 */
package com.tallevel.noticiasplay.playlists.ui.components.ComposableSingletons

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

object AudioPlayerKt {
    @JvmField
    val lambda1: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_skip_previous),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }

    // The "previous" icon turned around serves as the "next" icon.
    @JvmField
    val lambda2: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_skip_previous),
            contentDescription = null,
            modifier = Modifier
                .size(32.dp)
                .rotate(180f),
        )
    }
}
