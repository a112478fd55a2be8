/*
 * Saves the current selection in auxSelection, sets the selection to 2, then opens the main
 * activity's left menu.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.activities.MainActivity

internal class OpenLeftMenuAction(
    private val fragment: EdicionImpresaFragment
) : () -> Unit {

    override fun invoke() {
        fragment.auxSelection = fragment.currentSelection
        fragment.currentSelection = 2
        MainActivity.getInstance().openLeftMenu(0)
    }
}
