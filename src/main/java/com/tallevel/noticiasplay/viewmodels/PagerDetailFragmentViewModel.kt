/*
 * Retains what a detail pager fragment needs across configuration changes: the current index,
 * section id, depth level, trial content id and article list. The Factory stores the same five
 * values, creates only this class and throws IllegalArgumentException otherwise. onCleared only
 * logs before calling the superclass.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ArticuloBase

class PagerDetailFragmentViewModel(
    var index: Int,
    val idSeccion: Int,
    val depthLevel: Int,
    val trialContentId: String?,
    val lstArticulos: List<ArticuloBase>?) : ViewModel()
{
    class Factory(
        private val index: Int,
        private val idSeccion: Int,
        private val depthLevel: Int,
        private val trialContentId: String?,
        private val lstArticulos: List<ArticuloBase>?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == PagerDetailFragmentViewModel::class.java)
                return PagerDetailFragmentViewModel(index, idSeccion, depthLevel, trialContentId, lstArticulos) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }
    companion object {
        private const val TAG = "PagerDetailFragmentViewModel"
    }
}
