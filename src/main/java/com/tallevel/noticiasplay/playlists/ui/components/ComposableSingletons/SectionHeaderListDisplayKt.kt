/*
 * Provides a shared AnimatedContent body that draws the target Int as a drawable resource icon,
 * keeping Icon's default size and tint rather than setting either.
 */
package com.tallevel.noticiasplay.playlists.ui.components.ComposableSingletons

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

object SectionHeaderListDisplayKt {
    @JvmField
    val lambda1: @Composable AnimatedContentScope.(Int) -> Unit = { icon ->
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
        )
    }
}
