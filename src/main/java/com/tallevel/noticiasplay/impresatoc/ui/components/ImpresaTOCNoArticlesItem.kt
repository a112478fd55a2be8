/*
 * Shows the localized no-articles message in white body text, 32dp below whatever precedes it. The
 * LazyItemScope receiver means it can only be called from inside a lazy list's item block.
 */
package com.tallevel.noticiasplay.impresatoc.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.R

@Composable
internal fun LazyItemScope.ImpresaTOCNoArticlesItem() {
    Text(
        text = stringResource(R.string.impresaToc_no_articles),
        modifier = Modifier.padding(top = 32.dp),
        style = MaterialTheme.typography.bodyLarge,
        color = colorResource(R.color.white)
    )
}
