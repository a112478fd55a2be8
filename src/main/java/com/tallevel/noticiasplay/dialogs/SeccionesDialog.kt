/*
 * Loads the sections of the given module from the data manager, pre-checks the ones whose id
 * appears in the argument list, and shows them as a multi-choice alert. OK passes the checked
 * sections to the listener as SelectableSection pairs of id and name. The Cancel button, back and
 * an outside tap call onCancel.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.section_selector.domain.SelectableSection
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Chooses the sections of a module (category) to filter a search by. The ids already chosen come
 * as a comma separated list; the checks survive recreation.
 */
class SeccionesDialog : DialogFragment() {
    private var listener: SeccionesDialogListener? = null
    /**
     * Holds one entry per loaded section, in the same order. It is lateinit because it depends on
     * arguments read in onCreateDialog.
     */
    private lateinit var checks: BooleanArray

    interface SeccionesDialogListener {
        fun onCancel()
        fun onApply(selectedSections: MutableList<SelectableSection>)
    }

    fun setListener(l: SeccionesDialogListener?) {
        listener = l
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Tipo 0 is the news search, whose sections live in category 1 (as in the left menu).
        val tipo = args.getInt(KEY_TIPO)
        val secciones = Utils.getDataManager(context).getSeccionesLite(if (tipo == 0) 1 else tipo, true, false)
        // The ids are compared as trimmed text, so "3, 7" checks the sections whose ids are 3 and
        // 7.
        val ids = args.getString(KEY_IDS).orEmpty().split(",").map { it.trim() }
        // A saved array takes precedence over the ids, so toggles made before the recreation are
        // kept.
        checks = savedInstanceState?.getBooleanArray(KEY_CHECKS)
            ?: BooleanArray(secciones.size) { secciones[it].id.toString() in ids }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_secciones)
            .setMultiChoiceItems(secciones.map { it.name ?: "" }.toTypedArray(), checks) { _, which, isChecked ->
                checks[which] = isChecked
            }
            .setPositiveButton(android.R.string.ok) { _, _ ->
                listener?.onApply(secciones.filterIndexed { i, _ -> checks[i] }
                    .map { SelectableSection(it.id.toString(), it.name ?: "") }.toMutableList())
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onCancel() }
            .create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard covers a save that happens before onCreateDialog has run.
        if (::checks.isInitialized) outState.putBooleanArray(KEY_CHECKS, checks)
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onCancel()
    }

    companion object {
        private const val KEY_TIPO = "tipo"
        private const val KEY_IDS = "ids"
        private const val KEY_CHECKS = "checks"

        fun getInstance(tipo: Int, seccionIds: String?): SeccionesDialog {
            val d = SeccionesDialog()
            d.arguments = Bundle().apply {
                putInt(KEY_TIPO, tipo)
                putString(KEY_IDS, seccionIds)
            }
            return d
        }
    }
}
