/*
 * Draws a 60dp bar for paging through a table of contents, with a back arrow, a title showing the
 * current page and a next arrow. It holds no state: the caller passes the page and total, and each
 * arrow reports a direction code through onChangePage. The header changes only after the caller
 * updates pageNumber and recomposes.
 */
package com.tallevel.noticiasplay.impresatoc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

@Composable
fun ImpresaTocHeader(
    pageNumber: Int,
    totalPages: Int,
    onChangePage: (Int) -> Unit
){

    // Pages count from 1. Back works from page 2 on, and next works on any page not equal to
    // totalPages. With 6 pages, page 1 enables only next, page 3 enables both and page 6 enables
    // only back.
    val isBackEnabled = pageNumber > 1
    val isNextEnabled = pageNumber != totalPages

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
            .background(colorResource(R.color.ediciones_anteriores_meses)),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 0 requests the previous page, 1 the next one
            IconButton(
                onClick = { onChangePage(0) },
                enabled = isBackEnabled
            ) {
                // A disabled arrow is drawn transparent rather than removed, so it keeps its slot
                // and SpaceAround leaves the title in the same place.
                Icon(
                    painter = painterResource(R.drawable.list_view_arrow_left),
                    contentDescription = null,
                    tint = if (isBackEnabled) {
                        colorResource(R.color.white)
                    } else {
                        Color.Transparent
                    }
                )
            }
            // Only pageNumber appears in the text; totalPages affects just whether the next arrow
            // is enabled.
            Text(
                text = stringResource(R.string.impresaToc_header) + " " + pageNumber,
                color = colorResource(R.color.white),
                style = MaterialTheme.typography.titleMedium
            )
            IconButton(
                onClick = { onChangePage(1) },
                enabled = isNextEnabled
            ) {
                // Hidden the same way as the back arrow, so both slots stay the same size.
                Icon(
                    painter = painterResource(R.drawable.list_view_arrow),
                    contentDescription = null,
                    tint = if (isNextEnabled) {
                        colorResource(R.color.white)
                    } else {
                        Color.Transparent
                    }
                )
            }
        }
    }
}

@Preview
@Composable
fun ImpresaTocHeaderPreview(){
    // Page 1 of 6 shows a hidden back arrow and an active next arrow.
    ImpresaTocHeader(1,6, {})
}
