/*
 * A single-method callback that reports the current over-scroll amount as an integer.
 */
package com.tallevel.noticiasplay.interfaces

fun interface OnOverScrollChangedListener {
    fun onOverScrollChanged(overScroll: Int)
}
