/*
 * Retains a print-edition section and the current page position for a section fragment across
 * configuration changes; pagePosition starts at 0. Its Factory creates only this class and throws
 * IllegalArgumentException for any other.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ImpresaSeccion

class ImpresaSeccionFragmentViewModel(var impresaSeccion: ImpresaSeccion?) : ViewModel()
{
    var pagePosition = 0

    class Factory(private val impresaSeccion: ImpresaSeccion?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == ImpresaSeccionFragmentViewModel::class.java)
                return ImpresaSeccionFragmentViewModel(impresaSeccion) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }
    companion object {
        private const val TAG = "ImpresaSeccionFragmentViewModel"
    }
}
