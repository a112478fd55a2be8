/*
 * Two composables that each draw one feed note. Both pass the note and the whole list it came from
 * to onOpenNote, so the caller can open the note among its neighbours. Coil's AsyncImage loads
 * each picture, showing dummy while loading and ic_broken_image on failure, and cropped to fill
 * its box.
 */
package com.tallevel.noticiasplay.loMasVisto.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.loMasVisto.model.LoMasVistoItem

/**
 * The first note: wide picture, section and title.
 */
@Composable
fun LoMasVistoTopItem(
    item: LoMasVistoItem,
    list: List<LoMasVistoItem>,
    onOpenNote: (item: LoMasVistoItem, list: List<LoMasVistoItem>) -> Unit
) {
    // clickable comes before padding, so the whole area, padding included, takes the tap.
    Column(modifier = Modifier.fillMaxWidth().clickable { onOpenNote(item, list) }.padding(8.dp)) {
        // The image fills the width at 16:9; for example, 360 dp wide gives a picture 202.5 dp
        // high.
        AsyncImage(
            model = item.imagenUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            placeholder = painterResource(R.drawable.dummy),
            error = painterResource(R.drawable.ic_broken_image),
            contentScale = ContentScale.Crop
        )
        // The section is upper-cased; an empty section still takes a blank label line.
        Text(text = item.categoria.uppercase(), color = Color.Gray, style = MaterialTheme.typography.labelMedium)
        Text(text = item.titulo, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * A grid cell, 140 dp high as LoMasVistoGrid counts it: thumbnail beside section and title.
 */
@Composable
fun LoMasVistoItem(
    item: LoMasVistoItem,
    list: List<LoMasVistoItem>,
    onOpenNote: (item: LoMasVistoItem, list: List<LoMasVistoItem>) -> Unit
) {
    // With a fixed 140 dp height and 8 dp of padding on each side, 124 dp are left for content,
    // enough for the 120 dp thumbnail.
    Row(
        modifier = Modifier.fillMaxWidth().height(140.dp).clickable { onOpenNote(item, list) }.padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AsyncImage(
            model = item.imagenUrl,
            contentDescription = null,
            modifier = Modifier.size(120.dp),
            placeholder = painterResource(R.drawable.dummy),
            error = painterResource(R.drawable.ic_broken_image),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.padding(start = 8.dp)) {
            Text(text = item.categoria.uppercase(), color = Color.Gray, style = MaterialTheme.typography.labelMedium)
            // Four lines with an ellipsis keep long titles inside the fixed cell height.
            Text(
                text = item.titulo,
                fontWeight = FontWeight.SemiBold,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
