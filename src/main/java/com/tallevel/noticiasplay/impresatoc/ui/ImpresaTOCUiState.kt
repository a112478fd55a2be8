package com.tallevel.noticiasplay.impresatoc.ui

import com.tallevel.noticiasplay.impresatoc.model.ImpresaTocArticle

/**
 * selectedPage counts from 1, as the header shows it.
 */
data class ImpresaTOCUiState(
    val selectedPage: Int = 1,
    val totalPages: Int = 1,
    val articles: List<ImpresaTocArticle> = emptyList(),
)
