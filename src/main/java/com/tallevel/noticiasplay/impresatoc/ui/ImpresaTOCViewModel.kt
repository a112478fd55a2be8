/*
 * Keeps the table-of-contents screen state in one StateFlow that is exposed read-only. Each of the
 * four update methods replaces the state with a copy that changes one field. listConverter turns
 * ImpresaArticulo items into the ImpresaTocArticle list that updateArticles stores.
 */
package com.tallevel.noticiasplay.impresatoc.ui

import androidx.lifecycle.ViewModel
import com.tallevel.noticiasplay.impresatoc.model.ImpresaTocArticle
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class ImpresaTOCViewModel : ViewModel(){

    private val _uiState: MutableStateFlow<ImpresaTOCUiState> =
        MutableStateFlow(ImpresaTOCUiState())
    /**
     * Exposed only as StateFlow, so only this ViewModel's methods can change the state.
     */
    val uiState: StateFlow<ImpresaTOCUiState> = _uiState

    fun navigatePages(navType: Int) {
        // navType 1 moves one page forward, any other value one page back
        val direction = if(navType == 1) 1 else -1
        // update applies the copy to the current value, so the step is relative to the current
        // page: page 3 with navType 1 becomes 4.
        _uiState.update { it.copy(selectedPage = it.selectedPage + direction) }
    }

    fun updateSelectedPage(newPage: Int) {
        _uiState.update { it.copy(selectedPage = newPage) }
    }

    fun updateTotalPages(pages: Int) {
        _uiState.update { it.copy(totalPages = pages) }
    }

    fun updateArticles(articles: List<ImpresaTocArticle>) {
        _uiState.update { it.copy(articles = articles) }
    }

    fun listConverter(articles: List<ImpresaArticulo>): List<ImpresaTocArticle> {
        val listArticles: MutableList<ImpresaTocArticle> = mutableListOf()
        if(articles.isNotEmpty()) {
            for(article in articles) {
                listArticles.add(articleConverter(article))
            }
        }
        return listArticles
    }

    private fun articleConverter(article: ImpresaArticulo): ImpresaTocArticle {
        // A null titulo or balazo becomes an empty string, so the title and content are never
        // null.
        return ImpresaTocArticle(article.titulo ?: "", article.balazo ?: "")
    }

}
