/*
 * Reads the two page indexes from its arguments and lists them as page labels counted from 1. The
 * chosen index goes to the parent ImpresaSeccionFragment's shareDialog. Keeping the pages in the
 * arguments carries them across recreation; under any other parent a choice does nothing.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.fragments.ImpresaSeccionFragment

/**
 * Asks which of the two pages of a spread to share; the section fragment that shows it shares it.
 */
class ImpresaShareDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val paginas = intArrayOf(requireArguments().getInt(KEY_IZQ), requireArguments().getInt(KEY_DER))
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dlg_share_pagina)
            .setItems(paginas.map { getString(R.string.txt_pagina, it + 1) }.toTypedArray()) { _, which ->
                (parentFragment as? ImpresaSeccionFragment)?.shareDialog(paginas[which], null)
            }
            .create()
    }

    companion object {
        private const val KEY_IZQ = "paginaIzq"
        private const val KEY_DER = "paginaDer"

        fun getInstance(paginaIzq: Int, paginaDer: Int): ImpresaShareDialog {
            val d = ImpresaShareDialog()
            d.arguments = Bundle().apply {
                putInt(KEY_IZQ, paginaIzq)
                putInt(KEY_DER, paginaDer)
            }
            return d
        }
    }
}
