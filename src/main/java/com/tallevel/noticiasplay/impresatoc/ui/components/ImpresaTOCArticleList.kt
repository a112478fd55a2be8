/*
 * Renders articles as a full-screen, black, vertically scrolling list of centered cards, each
 * padded by 8 dp. A tap reports only the card's position, so the caller maps it back to an article
 * through the same list it passed in. A design-time preview feeds the list four sample entries.
 */
package com.tallevel.noticiasplay.impresatoc.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.impresatoc.model.ImpresaTocArticle

@Composable
fun ImpresaTOCArticleList(
    articles: List<ImpresaTocArticle>,
    onCardClick: (Int) -> Unit
) {
    LazyColumn(
        modifier = Modifier
            .background(colorResource(R.color.black))
            .fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The click lambda captures the position from itemsIndexed, so tapping the third card
        // calls onCardClick(2), not the article itself.
        itemsIndexed(articles) { index, article ->
            ImpresaTOCArticleCard(
                article = article,
                modifier = Modifier.padding(8.dp),
                onClick = { onCardClick(index) }
            )
        }

        // Placeholder item shown when there are no articles
        if (articles.isEmpty()) {
            // The lazy item has an empty body, so it adds one list entry that draws nothing.
            item { }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun ImpresaTOCArticleListPreview() {
    // The click handler is a no-op, so taps in the preview have no effect.
    ImpresaTOCArticleList(
        articles = listOf(
            ImpresaTocArticle("Prueba", "Esta es una prueba"),
            ImpresaTocArticle("Prueba", "Esta es una prueba"),
            ImpresaTocArticle("Prueba", "Esta es una prueba"),
            ImpresaTocArticle("Prueba", "Esta es una prueba"),
        ),
        onCardClick = {}
    )
}
