package com.tallevel.noticiasplay

/**
 * Avisa cuando la app pasa a primer plano (la primera actividad visible) y a segundo plano (ya no
 * queda ninguna visible).
 */
interface AppStateListener {
    fun onAppForeGround()
    fun onAppBackground()
}
