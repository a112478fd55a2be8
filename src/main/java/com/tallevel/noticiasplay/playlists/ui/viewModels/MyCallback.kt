/*
 * Single-method listener that receives the new index when a transition happens.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

interface MyCallback {
    fun onTransition(newIndex: Int)
}
