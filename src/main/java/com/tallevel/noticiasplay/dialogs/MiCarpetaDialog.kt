/*
 * Shows an OK/Cancel alert and forwards the answer to the listener. OK calls onApply; the Cancel
 * button, back and an outside tap all call onCancel.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.noticiasplay.R

/**
 * Confirms the deletion of the selected favourites.
 */
class MiCarpetaDialog : DialogFragment() {
    /**
     * This is not kept in the arguments, so after recreation no callback fires until it is set
     * again.
     */
    private var listener: MiCarpetaDialogListener? = null

    interface MiCarpetaDialogListener {
        fun onApply()
        fun onCancel()
    }

    fun setMiCarpetaDialogListener(l: MiCarpetaDialogListener?) {
        listener = l
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.dlg_micarpeta_borrar)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.onApply() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onCancel() }
            .create()

    /**
     * The Cancel button dismisses the dialog without cancelling it, so each way out calls onCancel
     * only once.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }
}
