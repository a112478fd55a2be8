/*
 * Shows a section feed as a grid. The view model is built by a factory that takes the repository
 * from the application's container plus the "url" and "widget" extras, and its init starts the
 * first download. uiState is Compose snapshot state, so each change between Loading, Success and
 * Error redraws LoMasVistoScreen. Retry calls getNotas again. Opening a note sends the articles of
 * all loaded items, the chosen article and the "idSeccion" extra to DetailActivity.
 */
package com.tallevel.noticiasplay.loMasVisto.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.MyApplicationContext
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.loMasVisto.data.LoMasVistoRepository
import com.tallevel.noticiasplay.loMasVisto.ui.screens.LoMasVistoScreen
import com.tallevel.noticiasplay.playlists.ui.theme.NoticiasTheme
import kotlinx.coroutines.launch

/**
 * "Lo más visto" and "Lo último": the section feed at the "url" extra as a grid; a note opens in
 * DetailActivity with the whole list.
 */
class LoMasVistoActivity2 : ComponentActivity() {

    /**
     * The factory lambda runs only when the view model is first created. A missing "url" extra
     * gives an empty url, and "widget" defaults to false.
     */
    private val viewModel: LoMasVistoViewModel by viewModels {
        LoMasVistoViewModel.factory(intent.getStringExtra("url") ?: "", intent.getBooleanExtra("widget", false))
    }

    @OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // idSeccion is 0 when the extra is absent.
        val idSeccion = intent.getIntExtra("idSeccion", 0)
        setContent {
            // The width class is recomputed on every resize or rotation, so the screen can switch
            // layouts.
            val windowSize = calculateWindowSizeClass(this).widthSizeClass
            NoticiasTheme {
                Scaffold(topBar = { TopAppBar(title = { Text(intent.getStringExtra("title") ?: "") }) }) { padding ->
                    LoMasVistoScreen(
                        uiState = viewModel.uiState,
                        contentPadding = padding,
                        // The grid leaves contentPadding unused: the padding keeps it below the top bar.
                        modifier = Modifier.padding(padding),
                        windowSize = windowSize,
                        onOpenNote = { item, list ->
                            DetailActivity.open(list.map { it.articulo }, item.articulo, this, idSeccion, 0, false)
                        },
                        onRetry = viewModel::getNotas
                    )
                }
            }
        }
    }
}

/**
 * The view model outlives configuration changes, so a rotation keeps the loaded notes instead of
 * downloading again.
 */
class LoMasVistoViewModel(
    private val repository: LoMasVistoRepository,
    private val url: String,
    private val isWidget: Boolean
) : ViewModel() {

    /**
     * The private setter leaves getNotas as the only writer.
     */
    var uiState: LoMasVistoDownloadUiState by mutableStateOf(LoMasVistoDownloadUiState.Loading)
        private set

    init {
        getNotas()
    }

    fun getNotas() {
        viewModelScope.launch {
            // Loading is set first, so a retry leaves the Error state before the download starts.
            uiState = LoMasVistoDownloadUiState.Loading
            uiState = try {
                val notas = repository.getNotas(url, isWidget)
                // An empty feed is treated as an error, so the user is offered a retry instead of
                // a blank grid.
                if (notas.isEmpty()) LoMasVistoDownloadUiState.Error else LoMasVistoDownloadUiState.Success(notas)
            } catch (e: Exception) {
                Log.d("LoMasVistoViewModel", "$e")
                LoMasVistoDownloadUiState.Error
            }
        }
    }

    companion object {
        fun factory(url: String, isWidget: Boolean): ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // This requires the app's Application to be MyApplicationContext; any other
                // Application class makes the cast throw.
                val application = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MyApplicationContext)
                LoMasVistoViewModel(application.loMasVistoContainer.loMasVistoRepository, url, isWidget)
            }
        }
    }
}
