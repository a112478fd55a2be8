/*
 * Draws the search bar from a SearchState and reports each interaction through a callback, without
 * changing the state itself. The caller must feed changes back, for example through
 * SearchViewModel, or typed text won't appear in the field. The module color from state.theme
 * tints the search icon, the filter texts and the close icon.
 */
package com.tallevel.noticiasplay.search.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.tallevel.noticiasplay.search.ui.SearchState

/**
 * Campo de busqueda y, si state.isExpanded, los filtros: secciones, fecha inicial y final.
 */
@Composable
fun SearchSearchContainer(
    state: SearchState,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onSectionsClick: () -> Unit,
    onFromDateClick: () -> Unit,
    onToDateClick: () -> Unit,
    onCloseAdvancedSearch: () -> Unit,
) {
    val color = colorResource(state.theme)
    Column(Modifier.fillMaxWidth().padding(8.dp)) {
        // Both the keyboard's Search action and the trailing icon call onSearch, so either one
        // submits the query.
        OutlinedTextField(
            value = state.searchQuery,
            onValueChange = onQueryChange,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
            trailingIcon = {
                IconButton(onClick = onSearch) { Icon(Icons.Filled.Search, contentDescription = null, tint = color) }
            }
        )
        if (state.isExpanded) {
            // Shows the label, a colon and the sections string. When the sections string is empty
            // the line ends at the colon, but the whole row stays tappable.
            Text(
                stringResource(state.sectionsLabel) + ": " + state.sections,
                color = color,
                modifier = Modifier.fillMaxWidth().clickable(onClick = onSectionsClick).padding(vertical = 8.dp)
            )
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                // With an empty date string the text has no width, so only its 8dp padding is left
                // to tap.
                Text(state.fromDate, color = color, modifier = Modifier.clickable(onClick = onFromDateClick).padding(8.dp))
                Text(state.toDate, color = color, modifier = Modifier.clickable(onClick = onToDateClick).padding(8.dp))
                IconButton(onClick = onCloseAdvancedSearch) { Icon(Icons.Filled.Close, contentDescription = null, tint = color) }
            }
        }
    }
}
