/*
 * Draws one table-of-contents entry as a clickable card with a fixed height. The title sits above
 * a summary, both left-aligned, with colours taken from app resources. The whole card is the tap
 * target and calls onClick with no arguments. The preview feeds it sample text so the layout can
 * be checked in the IDE.
 */
package com.tallevel.noticiasplay.impresatoc.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ripple
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.impresatoc.model.ImpresaTocArticle

@Composable
fun ImpresaTOCArticleCard(
    article: ImpresaTocArticle,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // A high default elevation makes each card cast a visible shadow over the list background.
    val cardElevation = CardDefaults.cardElevation(
        defaultElevation = 16.dp
    )
    // contentColor white is the default for text inside the card; the summary overrides it with
    // its own colour.
    val cardColors = CardDefaults.cardColors(
        containerColor = colorResource(R.color.ImpresaToc_bkg_item),
        contentColor = colorResource(R.color.white)
    )

    // The caller's modifier comes first, and the fixed height and the click handling are chained
    // after it.
    Card(
        modifier = modifier
            .height(120.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = ripple(bounded = true, color = colorResource(R.color.ediciones_anteriores_meses)),
                onClick = onClick
            ),
        colors = cardColors,
        elevation = cardElevation
    ) {
        // The 16dp padding sits inside the 120dp height, which leaves 88dp for both texts.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title is capped at two lines so that a long headline still leaves room for the
            // summary below it.
            Text(
                text = article.title,
                modifier = Modifier.fillMaxWidth(),
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Start,
                maxLines = 2,
                style = MaterialTheme.typography.titleMedium
            )
            // The summary uses its own resource colour and is capped at three lines.
            Text(
                text = article.content,
                modifier = Modifier.fillMaxWidth(),
                color = colorResource(R.color.ImpresaToc_txt_resumen),
                textAlign = TextAlign.Start,
                maxLines = 3,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}


@Preview(
    name = "card",
    widthDp = 480,
    heightDp = 320,
    showBackground = true,
)
@Composable
fun ImpresTOCArticleCardPreview() {
    ImpresaTOCArticleCard(
        article = ImpresaTocArticle(
            title = "Artículo Prueba",
            content = "Este es un artículo de prueba para el preview de este composable. aiduiaporvbpaurvbhpaubrvpaer"
        ),
        onClick = {}
    )
}
