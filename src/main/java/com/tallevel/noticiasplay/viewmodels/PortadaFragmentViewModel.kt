/*
 * Holds a section front's creation arguments together with state the fragment fills in later: the
 * article list, a timestamp and two checksum fields, so these survive a configuration change.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.noticiasplay.objects.ArticuloBase

/**
 * Keeps a section front's arguments, its articles, checksums and download time across
 * configuration changes.
 */
class PortadaFragmentViewModel(
    var idPortada: Int = 0,
    var portadaUrl: String? = null,
    var savetoDB: Boolean = false,
    var forPager: Boolean = false) : ViewModel()
{
    /**
     * These three start as null, meaning nothing has been set yet; the ViewModel itself never
     * assigns them.
     */
    var timeStamp: Long? = null
    var checksum: String? = null
    var checksumTemp: String? = null
    private var articulos: List<ArticuloBase>? = null

    fun getArticlesList(): List<ArticuloBase>? = articulos

    fun setArticlesList(lista: List<ArticuloBase>?) {
        articulos = lista
    }

    /**
     * Each argument is forwarded to the constructor, so the defaults declared there apply only to
     * direct construction.
     */
    class Factory(
        private val idPortada: Int,
        private val portadaUrl: String?,
        private val savetoDB: Boolean,
        private val forPager: Boolean) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == PortadaFragmentViewModel::class.java)
                return PortadaFragmentViewModel(idPortada, portadaUrl, savetoDB, forPager) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
