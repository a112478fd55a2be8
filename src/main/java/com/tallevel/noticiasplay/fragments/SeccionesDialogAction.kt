package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.dialogs.SeccionesDialog

/**
 * Opens the section selection dialog for the active search module.
 */
internal class SeccionesDialogAction(
    private val fragment: SearchFragment
) : () -> Unit {
    override fun invoke() {
        // module 9 opens the dialog with type 3, every other module with type 0
        val moduloDefault = if (fragment.seccionModuloActual == 9) {
            3
        } else {
            0
        }
        // The dialog gets the current seccionIds and reports choices through seccionesListener.
        val dialog = SeccionesDialog.getInstance(moduloDefault, fragment.seccionIds)
        dialog.setListener(fragment.seccionesListener)
        // Shown on the child fragment manager, tagged with the dialog's class name.
        dialog.show(fragment.childFragmentManager, SeccionesDialog::class.java.getName())
    }
}
