package com.tallevel.noticiasplay.interfaces

/**
 * Told when the server has answered the do-not-disturb period setting.
 */
fun interface NoMolestarListener {
    fun onNoMolestarConfigurado(success: Boolean, enabled: Boolean)
}
