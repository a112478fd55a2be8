package com.tallevel.noticiasplay.interfaces

/**
 * A screen that reloads its content when new news arrive.
 */
interface Reloadable {
    fun onReload(prefInfo: Int)
}
