/*
 * Keeps the search bar's state as a SearchState in a StateFlow; each method replaces one field
 * through update, which builds a copy of the current state. The advanced filters start expanded,
 * the text fields start empty, and the label and color start at their resource defaults.
 */
package com.tallevel.noticiasplay.search.ui

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.tallevel.noticiasplay.R
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Estado de la barra de busqueda: texto, filtros avanzados (secciones, fechas) y color del modulo. */
data class SearchState(
    val searchQuery: String = "",
    val isExpanded: Boolean = true,
    val sections: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    @StringRes val sectionsLabel: Int = R.string.busqueda_lyt_txt_secciones,
    @ColorRes val theme: Int = R.color.colorPrimary,
)

class SearchViewModel : ViewModel() {

    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()

    fun updateSearchQuery(query: String) = _state.update { it.copy(searchQuery = query) }

    /**
     * Unlike toggleExpandedState, this only ever closes the filters, so calling it twice leaves
     * them closed.
     */
    fun hideAdvancedSearch() = _state.update { it.copy(isExpanded = false) }

    fun toggleExpandedState() = _state.update { it.copy(isExpanded = !it.isExpanded) }

    fun updateSections(sections: String) = _state.update { it.copy(sections = sections) }

    fun updateFromDate(date: String) = _state.update { it.copy(fromDate = date) }

    fun updateToDate(date: String) = _state.update { it.copy(toDate = date) }

    /**
     * Takes a string resource id, not text; SearchSearchContainer resolves it with stringResource
     * when drawing.
     */
    fun updateSectionsLabel(@StringRes label: Int) = _state.update { it.copy(sectionsLabel = label) }

    fun updateTheme(@ColorRes color: Int) = _state.update { it.copy(theme = color) }
}
