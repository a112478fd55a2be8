package com.tallevel.noticiasplay.interfaces

/**
 * A screen that moves through positions (0 previous, 1 next).
 */
interface Navigable {
    fun getMaxPosition(): Int
    fun getActualPosition(): Int
    fun executeNavigation(move_type: Int)
}
