/*
 * Provides a shared AnimatedContent body that treats each target Int as a drawable resource id and
 * draws it as an icon tinted with the theme's secondary color.
 */
package com.tallevel.noticiasplay.playlists.ui.components.ComposableSingletons

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource

object HomeScreenToolbarKt {
    @JvmField
    val lambda1: @Composable AnimatedContentScope.(Int) -> Unit = { icon ->
        Icon(
            painter = painterResource(icon),
            contentDescription = null,
            tint = MaterialTheme.colorScheme.secondary,
        )
    }
}
