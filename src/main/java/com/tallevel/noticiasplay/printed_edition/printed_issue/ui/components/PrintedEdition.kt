/*
 * Compose pieces of the printed-edition screen: a header row with the date and two text buttons, a
 * row of full-width section covers, and a rail of smaller thumbnails. None of them holds state;
 * text, colors and URLs come in as parameters, and taps go out through the callbacks, with the
 * tapped item's index for the image rows. Each row scrolls with a LazyListState the caller owns,
 * so the caller keeps the scroll position and can restore it.
 */
package com.tallevel.noticiasplay.printed_edition.printed_issue.ui.components

import androidx.annotation.ColorRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Cabecera de la edicion impresa: la fecha (en el color button3Text) y dos botones (anteriores/hoy
 * y secciones). En pantallas anchas el texto es mas grande.
 */
@Composable
fun PrintedEditionHeader(
    dayNumber: String,
    month: String,
    year: String,
    button1Text: String,
    button2Text: String,
    @ColorRes button3Text: Int,
    @ColorRes button1TextColor: Int,
    @ColorRes button2TextColor: Int,
    deviceSize: WindowWidthSizeClass,
    onButton1Pressed: () -> Unit,
    onButton2Pressed: () -> Unit,
) {
    // Compact width keeps the base sizes and any other width class multiplies them by 1.4. The
    // 34sp day becomes 47.6sp, the 13sp month and year become 18.2sp, and the 14sp buttons become
    // 19.6sp.
    val scale = if (deviceSize == WindowWidthSizeClass.Compact) 1f else 1.4f
    // SpaceBetween pushes the date block to the start and the two buttons to the end of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // All three date texts take their color from the button3Text resource, not from either
        // button color.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(dayNumber, color = colorResource(button3Text), fontSize = (34 * scale).sp, fontWeight = FontWeight.Bold)
            Column(Modifier.padding(start = 6.dp)) {
                Text(month, color = colorResource(button3Text), fontSize = (13 * scale).sp)
                Text(year, color = colorResource(button3Text), fontSize = (13 * scale).sp)
            }
        }
        Row {
            TextButton(onClick = onButton1Pressed) {
                Text(button1Text, color = colorResource(button1TextColor), fontSize = (14 * scale).sp)
            }
            TextButton(onClick = onButton2Pressed) {
                Text(button2Text, color = colorResource(button2TextColor), fontSize = (14 * scale).sp)
            }
        }
    }
}

/** Las portadas de las secciones del dia, una por pantalla, deslizables. */
@Composable
fun PrintedIssue(urls: List<String?>, lazyListState: LazyListState, onItemClick: (Int) -> Unit) {
    // fillParentMaxWidth makes each cover as wide as the LazyRow, so one cover fills the viewport
    // at a time. Its height follows from the 0.62 ratio, and Fit shows the whole page without
    // cropping.
    LazyRow(state = lazyListState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(urls) { index, url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillParentMaxWidth().aspectRatio(0.62f).clickable { onItemClick(index) }
            )
        }
    }
}

/** Carrusel de miniaturas (suplementos semanales o mensuales). */
@Composable
fun PrintedRail(urls: List<String?>, lazyListState: LazyListState, onItemPressed: (Int) -> Unit) {
    // Thumbnails have a fixed 160dp height, so the 0.62 ratio makes them about 99dp wide. Crop
    // fills that box and trims the edges of images with a different shape.
    LazyRow(state = lazyListState, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        itemsIndexed(urls) { index, url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.height(160.dp).aspectRatio(0.62f).clickable { onItemPressed(index) }
            )
        }
    }
}
