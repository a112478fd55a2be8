/*
 * Provides a shared AnimatedContent body that draws the target Int as a drawable resource in a
 * fixed 24 dp icon; the value must be a valid drawable id for painterResource to load.
 */
package com.tallevel.noticiasplay.playlists.ui.components.ComposableSingletons

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

object OpinionNoteInSectionKt {
    @JvmField
    val lambda1: @Composable AnimatedContentScope.(Int) -> Unit = { icon ->
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
        )
    }
}
