/*
 * Holds the home screen's state: the result of loading playlists, a display-mode flag, a live list
 * of favorite columns, and per-section and per-note flags for list mode. Construction starts the
 * playlist load and the favorites collection on the view-model scope, then fills the list-mode
 * flags with fixed 100-entry defaults. Each toggle copies the current list, changes one entry and
 * publishes a new ListModeUiState. Observers therefore receive new list instances instead of
 * mutated ones.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.MyApplicationContext
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.playlists.data.FavoriteColumn
import com.tallevel.noticiasplay.playlists.data.FavoriteColumnsRepository
import com.tallevel.noticiasplay.playlists.data.PlaylistRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import retrofit2.HttpException
import java.io.IOException

class HomeViewModel(private val playlistRepository: PlaylistRepository, private val favoriteColumnsRepository: FavoriteColumnsRepository) : ViewModel() {

    companion object {
        /**
         * Gets the application object stored under APPLICATION_KEY, which must be a
         * MyApplicationContext or the cast fails, and takes both repositories from its container.
         */
        val Factory = viewModelFactory {
            initializer {
                val self = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MyApplicationContext)
                HomeViewModel(playlistRepository = self.container.playlistRepository, favoriteColumnsRepository = self.container.favoriteColumnsRepository)
            }
        }
    }

    /**
     * This is Compose snapshot state, so the writes made in getFeeds recompose its readers; only
     * this class can set it.
     */
    var homeUiState: HomeUiState by mutableStateOf(HomeUiState.Loading)
        private set

    private var _displayModeClassical = MutableStateFlow(true)
    val displayModeClassical: StateFlow<Boolean> = _displayModeClassical

    private val _favorites = MutableStateFlow<List<FavoriteColumn>>(emptyList())
    val favorites = _favorites.asStateFlow()

    private var _listModeUiState = MutableStateFlow(ListModeUiState())
    val listModeUiState: StateFlow<ListModeUiState> = _listModeUiState

    /**
     * getListStates runs synchronously, so the list-mode defaults exist once the constructor
     * returns, while the other two loads continue in coroutines.
     */
    init {
        getFeeds()
        getFavoriteColumns()
        getListStates()
    }

    private fun getListStates () {
        // Every section starts collapsed and nothing starts queued. Sections and notes per section
        // are capped at 100, so a toggle given an index of 100 or more throws
        // IndexOutOfBoundsException.
        _listModeUiState.update { listModeUiState -> listModeUiState.copy(
            collapsedStates = List(100){true},
            sectionQueuedStates = List(100){false},
            notesQueuedStates = List(100){ List(100) {false} }
        ) }
    }

    /* Classical Mode */

    fun getFeeds() {
        viewModelScope.launch {
            // Setting Loading first lets a repeated call show the loading state again before the
            // new result arrives.
            homeUiState = HomeUiState.Loading
            homeUiState = try {
                val grupos = playlistRepository.getPlaylists()
                HomeUiState.Success(grupos)
            } catch (e: IOException) {
                Log.d("HomeViewModel", "1 $e")
                HomeUiState.Error(messageId = R.string.no_internet)
            }  catch (e: HttpException) {
                Log.d("HomeViewModel", "2 $e")
                HomeUiState.Error(messageId = R.string.playlist_error_404)
            } catch (e: SerializationException) {
                Log.d("HomeViewModel", "3 $e")
                HomeUiState.Error(messageId =  R.string.playlist_error_404)
            }
        }
    }

    fun toggleDisplayMode() {
        _displayModeClassical.update {
            !it
        }
    }

    /* Favorites */

    private fun getFavoriteColumns() {
        viewModelScope.launch {
            // Collects for the whole lifetime of the view model, copying every emitted favorites
            // list into _favorites.
            favoriteColumnsRepository.getAllItemsStream().collect {
                _favorites.value = it
            }
        }
        favoriteColumnsRepository.getAllItemsStream()
    }

    /* List Mode */

    fun toggleCollapsedStateAt(index: Int) {
        // Works on a copy so the previously published state is never mutated; index must be in
        // 0..99.
        val newList = listModeUiState.value.collapsedStates.toMutableList()
        newList[index] = !newList[index]
        _listModeUiState.update {
            it.copy(collapsedStates = newList)
        }
    }

    fun toggleQueuedStateAt(index: Int) {
        val newList = listModeUiState.value.sectionQueuedStates.toMutableList()
        newList[index] = !newList[index]
        _listModeUiState.update {
            it.copy(sectionQueuedStates = newList)
        }
    }

    /**
     * When to is null, the note's flag is flipped; true or false sets that value, so to=true on an
     * already queued note leaves it true.
     */
    fun toggleNoteQueuedState(sectionIndex: Int, noteIndex: Int, to: Boolean? = null) {
        val newList = listModeUiState.value.notesQueuedStates.toMutableList()
        // Listas con un objeto por cada categoría y otro por cada nota dentro de la categoría actual
        val lista = newList[sectionIndex].toMutableList()

        if (to == true) {
            lista[noteIndex] = true
        } else if (to == false) {
            lista[noteIndex] = false
        } else {
            lista[noteIndex] = !listModeUiState.value.notesQueuedStates[sectionIndex][noteIndex]
        }

        newList[sectionIndex] = lista // Muevo a la lista original
        _listModeUiState.update {
            it.copy(notesQueuedStates = newList)
        }
    }

    /**
     * Clears every queued flag but leaves collapsedStates alone, so expanded sections stay
     * expanded.
     */
    fun resetListModeQueuedStates () {
        _listModeUiState.update {
            it.copy(
                notesQueuedStates = List(100){ List(100) {false} },
                sectionQueuedStates = List(100){false}
            )
        }
    }

}
