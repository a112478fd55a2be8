package com.tallevel.noticiasplay.playlists

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.Scaffold
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.session.MediaController
import androidx.navigation.compose.rememberNavController
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.playlists.ui.theme.NoticiasTheme
import com.tallevel.noticiasplay.playlists.ui.viewModels.AudioPlayerViewModel
import com.tallevel.noticiasplay.playlists.ui.viewModels.HomeViewModel
import com.tallevel.noticiasplay.playlists.ui.viewModels.SectionViewModel
import com.tallevel.noticiasplay.utilities.Config

/**
 * Main Activity that handles navigation, player control and lifecycle focus.
 * It utilizes a shared [SectionViewModel] to maintain playlist synchronization
 * between the player and the section list.
 */
class PlaylistActivity : ComponentActivity() {
    lateinit var sectionViewModel: SectionViewModel
    lateinit var playerViewModel: AudioPlayerViewModel

    /**
     * Initializes the Activity, sets up the navigation host, and initializes ViewModels
     * using their custom factories.
     *
     * @param savedInstanceState Reference to a Bundle object that is passed into
     * the onCreate method of every Android Activity.
     */
    @OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // This is read once per creation, outside composition, so recompositions never query the
        // database again.
        val opinionSectionId = DataBaseManager(this).getConfig(Config.ID_PORTADA_OPINION)
        setContent {
            val navController = rememberNavController()

            val homeViewModel = viewModel<HomeViewModel>(factory = HomeViewModel.Factory)
            // These lateinit fields are assigned only during the first composition.
            // onWindowFocusChanged reads playerViewModel, so it relies on setContent having
            // composed first.
            sectionViewModel = viewModel<SectionViewModel>(factory = SectionViewModel.factory)
            playerViewModel = viewModel<AudioPlayerViewModel>(factory = AudioPlayerViewModel.Factory)

            val wsc = calculateWindowSizeClass(this)

            // This runs on every recomposition, not just once.
            sectionViewModel.setupAudioPlayerViewModel(playerViewModel)

            NoticiasTheme {
                Scaffold { _ ->
                    App(
                        navController = navController,
                        homeViewModel = homeViewModel,
                        sectionViewModel = sectionViewModel,
                        playerViewModel = playerViewModel,
                        windowSizeClass = wsc.widthSizeClass,
                        opinionSectionId = opinionSectionId,
                        modifier = Modifier
                    )
                }
            }
        }
    }

    /**
     * Resumes the UI synchronization when the activity regains focus.
     * Fetches the current metadata and playback state directly from the
     * [MediaController] and pushes it back to the [AudioPlayerViewModel]
     * to ensure the mini-player is correctly visible.
     *
     * @param hasFocus Indicates whether the window is in focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Log.d(TAG, "hasFocus: $hasFocus")

        if (hasFocus) {
            //Restore mini player
            playerViewModel.mediaController.value?.apply {
                // A paused player that still holds items also restores the mini player, not only
                // one that is playing.
                if (isPlaying || mediaItemCount > 0) {

                    // Kotlin's toString on a null title or artwork URI yields the string "null".
                    playerViewModel.restorePlayerState(
                        currentTitle = currentMediaItem?.mediaMetadata?.title.toString(),
                        currentArt = currentMediaItem?.mediaMetadata?.artworkUri.toString(),
                        currentDuration = contentDuration,
                        currentProgress = currentPosition,
                        currentPlayIndex = currentMediaItemIndex,
                        isPlaying = isPlaying
                    )

                    // Sync the list with the current player state
                    sectionViewModel.updateSelectedIndex(currentMediaItemIndex)
                    playerViewModel.validateSkipButtons()

                    // Background work restarts only when playback is active. A paused player is
                    // restored without it.
                    if (isPlaying) {
                        playerViewModel.resumeBackground()
                    }
                }
            }
        }
    }

    companion object {
        private const val TAG = "PlaylistActivity"
    }
}
