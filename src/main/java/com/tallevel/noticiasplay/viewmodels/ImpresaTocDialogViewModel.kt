/*
 * Holds the contents dialog's page list, the article position fixed at creation, and a page
 * position that updatePagePosition can change, so a recreated dialog resumes on the last page
 * chosen.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.noticiasplay.objects.ImpresaPagina

/**
 * Keeps the table of contents' pages and the page/article shown across configuration changes.
 */
class ImpresaTocDialogViewModel(
    val listPaginas: MutableList<ImpresaPagina>,
    var pagePosition: Int,
    val articlePosition: Int) : ViewModel()
{
    fun updatePagePosition(position: Int) {
        pagePosition = position
    }

    /**
     * The factory passes its list reference straight to the ViewModel, so both point at the same
     * mutable list.
     */
    class Factory(
        private val paginas: MutableList<ImpresaPagina>,
        private val pagePosition: Int,
        private val articlePosition: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == ImpresaTocDialogViewModel::class.java)
                return ImpresaTocDialogViewModel(paginas, pagePosition, articlePosition) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
