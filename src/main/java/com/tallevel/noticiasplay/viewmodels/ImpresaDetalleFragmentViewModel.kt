/*
 * Keeps a print-edition article and its id for a detail fragment across configuration changes. The
 * nested Factory hands both values to the ViewModel it creates and throws IllegalArgumentException
 * for any other requested class; onCleared only logs.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ImpresaArticulo

class ImpresaDetalleFragmentViewModel(val articulo: ImpresaArticulo?, val id: Int) : ViewModel()
{
    class Factory(private val articulo: ImpresaArticulo?, private val id: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == ImpresaDetalleFragmentViewModel::class.java)
                return ImpresaDetalleFragmentViewModel(articulo, id) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "ImpresaDetalleFragmentViewModel"
    }
}
