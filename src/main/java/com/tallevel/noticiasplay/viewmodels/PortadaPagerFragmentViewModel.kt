/*
 * Holds the module and section front ids, the section list once it is loaded, and a LiveData that
 * the pager's pages observe for reader-mode changes, all surviving configuration changes.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.noticiasplay.objects.SeccionLite

/**
 * Keeps the module, the visible section and the section list of PortadaPagerFragment; its pages
 * (PortadaFragment) observe updateTextMode to switch reader mode.
 */
class PortadaPagerFragmentViewModel(var idModulo: Int = 0, var idPortada: Int = 0) : ViewModel()
{
    private var secciones: List<SeccionLite>? = null
    /**
     * A read-only view of the private list; setLstSeccionLite is the only way to replace it, and
     * it reads null until first set.
     */
    val lstSeccionLite: List<SeccionLite>?
        get() = secciones
    /**
     * Created with no value, so observers receive nothing until a value is set.
     */
    val updateTextMode = MutableLiveData<Boolean>()

    fun setLstSeccionLite(lista: List<SeccionLite>) {
        secciones = lista
    }

    class Factory(private val idModulo: Int, private val idPortada: Int) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == PortadaPagerFragmentViewModel::class.java)
                return PortadaPagerFragmentViewModel(idModulo, idPortada) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
