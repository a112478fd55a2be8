/*
 * Holds the print-edition section and the current section page for the print activity, so they
 * survive configuration changes. Its Factory builds the ViewModel from the given section, which
 * may be null, and throws IllegalArgumentException for any other ViewModel class.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ImpresaSeccion

class ImpresaActivityViewModel(var impresaSeccion: ImpresaSeccion?) : ViewModel()
{
    var seccionPage = 0

    class Factory(private val impresaSeccion: ImpresaSeccion?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == ImpresaActivityViewModel::class.java)
                return ImpresaActivityViewModel(impresaSeccion) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        super.onCleared()
        Log.d(TAG, "onCleared")
    }
    companion object {
        private const val TAG = "ImpresaActivityViewModel"
    }
}
