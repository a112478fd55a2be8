package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.tallevel.noticiasplay.objects.ArticuloBase

/**
 * Shared by DetailActivity and its article fragments: the pager reports the article shown and
 * the activity enables or blocks paging once the paywall answers.
 */
class ViewModelOnPageChanged : ViewModel()
{
    class PageChanged(val articuloBase: ArticuloBase, val index: Int)

    private val pageChanged = MutableLiveData<PageChanged>()
    private val updateButtons = MutableLiveData<ArticuloBase?>()
    private val enabledViewPager = MutableLiveData<Boolean>()

    fun onPageChanged(): LiveData<PageChanged> = pageChanged

    fun onUpdateButtons(): LiveData<ArticuloBase?> = updateButtons

    fun enabledViewPager(): LiveData<Boolean> = enabledViewPager

    fun pageChanged(articulo: ArticuloBase, index: Int) {
        pageChanged.value = PageChanged(articulo, index)
    }

    fun updateButtons(articulo: ArticuloBase?) {
        updateButtons.value = articulo
    }

    fun setEnabledViewPager(enabled: Boolean) {
        enabledViewPager.value = enabled
    }
}
