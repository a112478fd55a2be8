package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.utilities.Utils

/**
 * Executes the search action after collapsing advanced controls and hiding the keyboard.
 */
internal class ExecuteSearchAction(
    private val fragment: SearchFragment
) : () -> Unit {
    override fun invoke() {
        // Advanced controls collapse and the keyboard hides before executeSearch runs;
        // requireActivity throws if the fragment is detached.
        fragment.composeViewModel.hideAdvancedSearch()

        val appActivity = fragment.requireActivity()
        Utils.hideKeyboard(appActivity)
        fragment.executeSearch()
    }
}
