/*
 * Keeps the open section's state in one StateFlow and changes it only by copying, so collectors
 * always receive a whole new SectionUiState. The setters for title, notes, selection and favourite
 * ids change memory only. Storing or deleting a favourite in the repository is a separate call
 * launched on the IO dispatcher, so callers make both calls. After setupAudioPlayerViewModel has
 * registered this object, player transitions move the selected index.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tallevel.noticiasplay.MyApplicationContext
import com.tallevel.noticiasplay.playlists.data.FavoriteColumn
import com.tallevel.noticiasplay.playlists.data.FavoriteColumnsRepository
import com.tallevel.noticiasplay.playlists.model.AudioNote
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the open section: its notes, the highlighted row and the followed columnists, which are
 * kept in Room through [FavoriteColumnsRepository]. As the player's [MyCallback] it follows
 * automatic track changes.
 */
class SectionViewModel(private val favoriteColumnsRepository: FavoriteColumnsRepository) : ViewModel(), MyCallback {

    private val _uiState = MutableStateFlow(SectionUiState())
    val uiState: StateFlow<SectionUiState> = _uiState

    fun setupAudioPlayerViewModel(audioPlayerViewModel: AudioPlayerViewModel) {
        audioPlayerViewModel.setCallback(this)
    }

    override fun onTransition(newIndex: Int) {
        updateSelectedIndex(newIndex)
    }

    fun updateSelectedIndex(index: Int?) {
        _uiState.update { it.copy(selectedIndex = index) }
    }

    fun updateSectionTitle(title: String) {
        _uiState.update { it.copy(sectionTitle = title) }
    }

    fun updateAudioNotes(notes: List<AudioNote>) {
        _uiState.update { it.copy(audioNotes = notes) }
    }

    fun initFavoriteEditorIds(editorIds: List<String>) {
        _uiState.update { it.copy(favoriteEditorIds = editorIds) }
    }

    fun addFavoriteEditorId(editorId: String) {
        // Adding an id that is already present appends it again, and removing an id takes out only
        // its first occurrence.
        _uiState.update { it.copy(favoriteEditorIds = it.favoriteEditorIds + editorId) }
    }

    fun removeFavoriteEditorId(editorId: String) {
        _uiState.update { it.copy(favoriteEditorIds = it.favoriteEditorIds - editorId) }
    }

    fun triggerSaveFavoriteColumn(editorId: String) {
        // Runs in viewModelScope, so a pending write is cancelled when the ViewModel is cleared;
        // the call returns before the row is stored.
        viewModelScope.launch(Dispatchers.IO) { saveFavoriteColumn(editorId) }
    }

    fun triggerRemoveFavoriteColumn(editorId: String) {
        viewModelScope.launch(Dispatchers.IO) { removeFavoriteColumn(editorId) }
    }

    suspend fun saveFavoriteColumn(editorId: String) {
        // Only editorId is given; the other FavoriteColumn fields take their default values.
        favoriteColumnsRepository.insertItem(FavoriteColumn(editorId = editorId))
    }

    suspend fun removeFavoriteColumn(editorId: String) {
        favoriteColumnsRepository.deleteFavoriteColumn(editorId)
    }

    companion object {
        val factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast requires the application to be MyApplicationContext; its container
                // supplies the repository.
                val application = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MyApplicationContext)
                SectionViewModel(favoriteColumnsRepository = application.container.favoriteColumnsRepository)
            }
        }
    }
}
