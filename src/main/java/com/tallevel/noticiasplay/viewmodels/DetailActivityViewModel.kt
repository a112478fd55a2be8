/*
 * Keeps the detail screen's state across configuration changes: the current page, section, article
 * type, trial id, URL, the opening article and its list. It also exposes the playback speed and a
 * credentials signal as LiveData. The nested Factory passes its constructor values to the only
 * class it accepts and throws IllegalArgumentException for any other.
 */
package com.tallevel.noticiasplay.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.ArticuloBase

class DetailActivityViewModel(
    var currentPage: Int,
    val idSeccion: Int,
    val tipoArticulo: Byte,
    val trialContentId: String?,
    val urlArticulo: String?,
    val articulo: ArticuloBase?,
    val lstArticulos: List<ArticuloBase>?) : ViewModel()
{
    private var speedIndex = 0
    /**
     * Speeds cycled by nextPlaySpeed; playSpeed starts at 1, matching index 0.
     */
    var speeds = arrayOf(1f, 1.15f, 1.25f, 1.5f)
    val playSpeed = MutableLiveData(1f)
    var lastPutEventoSent: String? = null
    val credentialsUpdated = MutableLiveData<Long>()

    class Factory(
        private val currentPage: Int,
        private val idSeccion: Int,
        private val tipoArticulo: Byte,
        private val trialContentId: String?,
        private val urlArticulo: String?,
        private val articulo: ArticuloBase?,
        private val lstArticulos: List<ArticuloBase>?) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            if (modelClass == DetailActivityViewModel::class.java)
                return DetailActivityViewModel(
                    currentPage,
                    idSeccion,
                    tipoArticulo,
                    trialContentId,
                    urlArticulo,
                    articulo,
                    lstArticulos) as T
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }

    override fun onCleared() {
        Log.d(TAG, "onCleared")
        super.onCleared()
    }

    /**
     * Advances to the next speed and wraps. From the start it gives 1.15, 1.25 and 1.5; at 1.5,
     * speedIndex is set to -1, so the fourth call gives 1 again. LiveData.value must be set on the
     * main thread.
     */
    fun nextPlaySpeed() {
        playSpeed.value = speeds[++speedIndex]
        // After the last speed, the next call starts over from the first one
        if (speedIndex + 1 == speeds.size)
            speedIndex = -1
    }

    /**
     * An index outside 0..3 throws. Choosing the last speed also sets up the wrap back to 1.
     */
    fun setPlaySpeed(index: Int) {
        speedIndex = index
        playSpeed.value = speeds[index]
        if (speedIndex + 1 == speeds.size)
            speedIndex = -1
    }

    /**
     * Sets the current time, so observers are notified on every call.
     */
    fun onCredentialsUpdated() {
        credentialsUpdated.value = System.currentTimeMillis()
    }

    companion object {
        private const val TAG = "DetailActivityViewModel"
    }
}
