/*
 * Holds the thumbnail page list and aspect value given at creation, either of which may be null,
 * so a fragment can read them back from a ViewModelProvider after a configuration change.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.noticiasplay.objects.ImpresaPagina

/**
 * Keeps the thumbnail pages and their aspect ratio across configuration changes.
 */
class ImpresaThumbsFragmentViewModel(val paginas: List<ImpresaPagina>?, val aspect: Float?) : ViewModel()
{
    class Factory(private val paginas: List<ImpresaPagina>?, private val aspect: Float?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Only this exact class is built; any other requested class ends in
            // IllegalArgumentException.
            if (modelClass == ImpresaThumbsFragmentViewModel::class.java)
                return ImpresaThumbsFragmentViewModel(paginas, aspect) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
