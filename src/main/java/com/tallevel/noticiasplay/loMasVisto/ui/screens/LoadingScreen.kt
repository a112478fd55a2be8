/*
 * Shows a full-screen black backdrop with the app logo centred and pulsing while content loads.
 * LogoPulseAnimation keeps a remembered boolean flag that a coroutine flips on a fixed delay.
 * animateFloatAsState eases the scale toward whichever target the flag selects, so each flip
 * starts a new animation from the current scale.
 */
package com.tallevel.noticiasplay.loMasVisto.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import kotlinx.coroutines.delay

@Composable
fun LoadingScreen() {
    Box(
        modifier = Modifier
            .background(Color.Black)
            .fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        LogoPulseAnimation()
    }
}

@Composable
fun LogoPulseAnimation() {
    var isScaledUp by remember { mutableStateOf(false) }
    // The scale moves between 0.24 and 0.3 of the icon's size, using the default animation spec.
    val scale by animateFloatAsState(
        targetValue = if (isScaledUp) .3f else .24f
    )

    // Toggles the logo size forever to produce the pulse
    LaunchedEffect(Unit) {
        // The loop ends only when LaunchedEffect is cancelled as the composable leaves
        // composition. Each flip comes 340 ms apart, so one grow-and-shrink cycle takes 680 ms.
        while (true) {
            delay(340)
            isScaledUp = !isScaledUp
        }
    }

    // A null contentDescription keeps screen readers from announcing the logo.
    Icon(
        modifier = Modifier.scale(scale),
        painter = painterResource(id = com.tallevel.noticiasplay.R.drawable.logo),
        contentDescription = null,
        tint = colorResource(id = com.tallevel.noticiasplay.R.color.splash_logo)
    )
}
