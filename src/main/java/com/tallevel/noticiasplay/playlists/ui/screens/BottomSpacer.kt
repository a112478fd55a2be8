/*
 * Renders an empty Spacer as a lazy list item, giving it bottom padding from the stored integer
 * converted to dp.
 */
package com.tallevel.noticiasplay.playlists.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class BottomSpacer(private val bottomPadding: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A bottomPadding of 16 becomes 16.dp of padding below a Spacer with no other size.
        Spacer(Modifier.padding(bottom = bottomPadding.dp))
    }
}
