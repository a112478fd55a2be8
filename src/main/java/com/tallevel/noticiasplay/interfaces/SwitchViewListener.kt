/*
 * A callback that tells a screen whether to show or hide a view.
 */
package com.tallevel.noticiasplay.interfaces

fun interface SwitchViewListener {
    fun switchView(show: Boolean)
}
