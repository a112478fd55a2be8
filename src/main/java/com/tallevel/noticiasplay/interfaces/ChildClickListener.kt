package com.tallevel.noticiasplay.interfaces

/**
 * Click on a child item: the item it shows and its position.
 */
fun interface ChildClickListener {
    fun onChildClick(item: Any?, position: Int)
}
