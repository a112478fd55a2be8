/*
 * Lets the user choose one string from a single-choice alert dialog and reports the chosen index
 * and value when the positive button is pressed. getInstance stores the title, the values and the
 * preselected index in the fragment arguments. onCreateDialog reads them back, and a saved index
 * overrides the argument so the current pick survives recreation. The listener is a plain field
 * that is set after construction and cleared on dismissal.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

class RadioButtonDialog : DialogFragment() {

    /**
     * Index into values of the highlighted option; it changes on each tap but is reported only
     * through the positive button.
     */
    private var checkedItem: Int = 0
    private var title: String? = null
    private var values: Array<String>? = null
    var mListener: RadioButtonDialogListener? = null

    fun setRadioButtonDialogListener(listener: RadioButtonDialogListener?) {
        mListener = listener
    }

    /**
     * Arguments are read first, then a saved state replaces only checkedItem.
     */
    private fun restoreData(savedInstanceState: Bundle?) {
        arguments?.let { args ->
            checkedItem = args.getInt(KEY_CHECKED_ITEM)
            title = args.getString(KEY_TITLE)
            values = args.getStringArray(KEY_VALUES)
        }
        savedInstanceState?.let {
            checkedItem = it.getInt(KEY_CHECKED_ITEM)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        restoreData(savedInstanceState)

        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(title)
        // A tap only records the index; the dialog stays open until a button is pressed.
        builder.setSingleChoiceItems(values, checkedItem) { _, which ->
            checkedItem = which
        }
        // If values is null, the listener still gets the index together with a null value.
        builder.setPositiveButton("Aceptar") { _, _ ->
            mListener?.onItemSelected(
                checkedItem,
                values?.get(checkedItem)
            )
        }

        return builder.create()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CHECKED_ITEM, checkedItem)
        super.onSaveInstanceState(outState)
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Prevents callbacks after dismissal; because the listener is not saved, a recreated
        // dialog has none until it is set again.
        mListener = null
        super.onDismiss(dialog)
    }

    fun interface RadioButtonDialogListener {
        fun onItemSelected(pos: Int, value: String?)
    }

    companion object {
        private const val KEY_TITLE = "keyTitle"
        private const val KEY_VALUES = "keyValues"
        private const val KEY_CHECKED_ITEM = "keyCheckedItem"
        const val TAG = "RadioButtonDialog"

        fun getInstance(
            title: String?,
            vaules: Array<String>,
            selection: String
        ): RadioButtonDialog {
            val dialog = RadioButtonDialog()
            val bundle = Bundle()
            // The first value equal to selection is preselected, otherwise index 0; for example,
            // ["A","B","C"] with "B" gives 1, and with "Z" gives 0.
            var checkedItem = 0

            for (i in vaules.indices) {
                if (vaules[i] == selection) {
                    checkedItem = i
                    break
                }
            }

            bundle.putString(KEY_TITLE, title)
            bundle.putStringArray(KEY_VALUES, vaules)
            bundle.putInt(KEY_CHECKED_ITEM, checkedItem)
            dialog.arguments = bundle
            return dialog
        }
    }
}
