package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.utilities.Prefs

/**
 * Handles query text changes and resets stored query state when the input is emptied.
 */
internal class SearchQueryListener(
    private val fragment: SearchFragment
) : (String) -> Unit {
    override fun invoke(query: String) {
        fragment.composeViewModel.updateSearchQuery(query)

        // Only an emptied query clears the stored search word and brings suggestions back; other
        // text just updates the view model.
        if (query.isEmpty()) {
            Prefs.setPalabraBusqueda(fragment.requireContext(), query)
            fragment.mostrarSugerencias()
        }
    }
}
