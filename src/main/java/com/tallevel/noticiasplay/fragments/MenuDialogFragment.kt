package com.tallevel.noticiasplay.fragments

import androidx.fragment.app.DialogFragment

/**
 * Dialog of a menu category's options (ListFragment); a chosen option goes to its listener.
 */
class MenuDialogFragment : DialogFragment() {

    interface MenuDialogFragmentListener {
        /**
         * tipo 1 is a section (its id and feed URL), 2 a print-edition option (the category id,
         * no feed URL).
         */
        fun onMenuDialogFragmentItemClick(id: Int, feedUrl: String?, nombre: String?, tipo: Int)
    }
}
