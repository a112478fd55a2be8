/*
 * Retains a print-edition section and an index for a pager fragment across configuration changes;
 * the index can be reassigned, but the section cannot. Its Factory passes both values in and
 * throws IllegalArgumentException for any other class.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ImpresaSeccion

class ImpresaDetallePagerFragmentViewModel(val seccion: ImpresaSeccion?, var index: Int) : ViewModel()
{
    class Factory(private val mSeccion: ImpresaSeccion?, private val mIndex: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == ImpresaDetallePagerFragmentViewModel::class.java)
                return ImpresaDetallePagerFragmentViewModel(mSeccion, mIndex) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    companion object {
        private const val TAG = "ImpresaDetallePagerFragmentViewModel"
    }
}
