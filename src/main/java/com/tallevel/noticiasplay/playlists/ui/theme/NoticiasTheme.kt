package com.tallevel.noticiasplay.playlists.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The playlist screens draw light text (secondary) over dark cards and headers (tertiary).
private val NoticiasColors = darkColorScheme(
    secondary = Color(0xFFF2F2F2),
    tertiary = Color(0xFF1C1C1E),
)

@Composable
fun NoticiasTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = NoticiasColors, content = content)
}
