/*
 * Runs an audio player screen by driving a media3 MediaController that connects to
 * PlaylistPlaybackService, and mirrors its playlist into an AudioPlayerUiState flow. The
 * controller is built asynchronously from init, so mediaController holds null until the connection
 * completes; most calls use safe calls and are skipped meanwhile, but a few queue methods use !!
 * and need it connected. Queue methods keep three sequences in step: the controller's media items,
 * uiState.queue and uiState.sectionsQueue, where entry i of sectionsQueue is the section of item
 * i. A player listener fills readiness, duration, title, art and playIndex and sends one stats hit
 * per current item, while audio focus is requested on play and abandoned on pause and when the
 * ViewModel is cleared.
 */
package com.tallevel.noticiasplay.playlists.ui.viewModels

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.MyApplicationContext
import com.tallevel.noticiasplay.playlists.model.AudioNote
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Takes the Application so the controller, AudioManager and stats calls have a context that
 * outlives any screen; instances come from Factory below.
 */
class AudioPlayerViewModel(application: Application): ViewModel() {

    /**
     * Receives onTransition with the new playIndex after automatic item changes; while it is null
     * those changes only update uiState.
     */
    private var callback: MyCallback? = null

    private val _uiState = MutableStateFlow(AudioPlayerUiState())
    val uiState: StateFlow<AudioPlayerUiState> = _uiState

    /**
     * Stays null until the controller future resolves on an IO thread, and stays null if building
     * it throws.
     */
    private val _mediaController = MutableStateFlow<MediaController?>(null)
    val mediaController: StateFlow<MediaController?> = _mediaController

    private val context: Application = application

    /**
     * Cycle order for changePlaybackSpeed: 1.00 -> 1.15 -> 1.25 -> 1.50 -> back to 1.00. Cycling
     * only moves when uiState.playbackSpeed equals one of these exactly.
     */
    private val playbackSpeeds = arrayOf(1.00f, 1.15f, 1.25f, 1.50f)

    private val audioManager: AudioManager

    /**
     * Holds the single progress ticker, so a new ticker can cancel the previous one.
     */
    private var positionUpdateJob: Job? = null

    /**
     * True once the current item has sent its stats hit, so later READY states of that item (after
     * a seek or rebuffer) send nothing more; reset on each item transition.
     */
    private var statsHitSent = false

    fun setCallback(callback: MyCallback) {
        this.callback = callback
    }

    /**
     * The same listener instance is passed to requestAudioFocus and abandonAudioFocus. On a duck
     * request nothing happens, so volume and playback stay as they are.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                //Lowering volume because of an event like navigation
                //instructions
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Focus is kept so that AUDIOFOCUS_GAIN is still delivered to this listener
                mediaController.value?.pause()
                _uiState.update { currentState ->
                    currentState.copy(isPlaying = false)
                }
            }
            // Permanent loss goes through pauseBackground, which also abandons focus, so this
            // listener gets no later GAIN until focus is requested again by a play or resume call.
            AudioManager.AUDIOFOCUS_LOSS -> {
                pauseBackground()
            }
            // Arrives when focus comes back after a transient loss; resumeBackground both
            // re-requests focus and restarts playback.
            AudioManager.AUDIOFOCUS_GAIN -> {
                //Se ha ganado el foco de audio
                resumeBackground()
            }
        }
    }

    init {
        // audioManager is a val with no initializer, so it is assigned here. The controller
        // connection starts right away but finishes later on an IO thread.
        audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        initializeMediaController()
    }

    /**
     * Requests full focus for the music stream with the stream-based overload. The result is only
     * logged: callers go on to play whether it was granted or failed.
     */
    private fun requestAudioFocus() {
        val audioFocusRequest =
            audioManager.requestAudioFocus(
                audioFocusChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            )

        when(audioFocusRequest) {
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> {
                Log.d("AudioPlayerViewModel", "Audio Focus Request: Granted")
            }

            AudioManager.AUDIOFOCUS_REQUEST_FAILED -> {
                Log.d("AudioPlayerViewModel", "Audio Focus Request: Failed")
            }
        }
    }

    private fun abandonAudioFocus() {
        // Has to pass the exact listener instance used in requestAudioFocus for the request to
        // match.
        audioManager.abandonAudioFocus(audioFocusChangeListener)
    }

    private fun initializeMediaController() {
        // The token points at PlaylistPlaybackService, so the controller drives that service's
        // session and playback continues in the background.
        val sessionToken = SessionToken(context, ComponentName(context, PlaylistPlaybackService::class.java))
        val controllerFuture = MediaController.Builder(context, sessionToken).buildAsync()

        // The future's get() blocks until the connection is made, so it runs on Dispatchers.IO
        // rather than the main thread; this scope is not tied to viewModelScope.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // On failure the value stays null, and the listener block below then does nothing
                // because apply is called on null.
                _mediaController.value = controllerFuture.get()
            } catch (e: Exception) {
                Log.d("Background Playback", "Error")
            }

            // Add listeners directly to the MediaController instance
            _mediaController.update { controller ->
                controller?.apply {
                    // Added once, right after connecting; every later queue, seek and speed call
                    // goes through this same controller and its listener.
                    addListener(object : Player.Listener {

                        // Acts only on READY with a non-empty queue. It marks the player playing
                        // and ready, converts the duration to whole seconds (95 400 ms -> 95), and
                        // takes title and art from queue[playIndex], so playIndex must already
                        // point at the current item.
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            val queue = uiState.value.queue
                            if(queue.isNotEmpty()) {
                                if (playbackState == Player.STATE_READY) {
                                    Log.i("AudioPlayer", "Background Player Ready")

                                    _uiState.update { currentState ->
                                        currentState.copy(
                                            isPlaying = true,
                                            isReady = true,
                                            duration = millisecondsToSeconds(mediaController.value?.duration ?: 0),
                                            title = queue[uiState.value.playIndex].title,
                                            art = queue[uiState.value.playIndex].prevUrl
                                        )
                                    }

                                    // Each READY recomputes the first/last flags and restarts the
                                    // one-second progress ticker.
                                    validateSkipButtons()
                                    startUpdatingPositionBackground()

                                    // seccion -> Infostats
                                    if(uiState.value.sectionsQueue.isNotEmpty()) {
                                        // Section data exists only for queues built through
                                        // addToQueue, because playBackground leaves sectionsQueue
                                        // empty and sets both sections itself. currentSectionIs
                                        // gets the normalized form and mediaSection the raw entry.
                                        updateCurrentSectionIs(Utilities.normalizeString(uiState.value.sectionsQueue[uiState.value.playIndex]))
                                        updateCurrentMediaSection(uiState.value.sectionsQueue[uiState.value.playIndex])
                                    }

                                    // Runs after the section update above, so the hit carries the
                                    // current item's section, and it runs only once until the next
                                    // transition.
                                    if (!statsHitSent) {
                                        statsHitSent = true
                                        Utils.sendInfostats(context, "84", queue[uiState.value.playIndex].infostatsId, queue[uiState.value.playIndex].infostatsPubDate, queue[uiState.value.playIndex].libre == 1, "grcd1=seccion:${uiState.value.currentSectionIs}")
                                        Log.d("PlaylistInfostats", "hit: ${uiState.value.currentSectionIs}")
                                    }
                                }
                            }
                        }

                        // Only automatic transitions, where an item played to its end, advance
                        // playIndex here; playNextBackground and playPreviousBackground adjust
                        // playIndex themselves. Example: playIndex 2 finishes, so playIndex
                        // becomes 3, title and art come from queue[3], and the callback receives
                        // 3.
                        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                            val queue = uiState.value.queue
                            super.onMediaItemTransition(mediaItem, reason)
                            // A new current item gets its own stats hit on its next READY.
                            statsHitSent = false
                            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                                Log.d("AudioPlayer", "Transition reason: Auto")

                                _uiState.update { currentState ->
                                    currentState.copy(
                                        playIndex = currentState.playIndex + 1,
                                        title = queue[uiState.value.playIndex + 1].title,
                                        art = queue[uiState.value.playIndex + 1].prevUrl
                                    )
                                }

                                callback?.onTransition(uiState.value.playIndex)
                            }
                        }

                        // Errors are only logged; uiState keeps its isPlaying and isReady values.
                        override fun onPlayerError(error: PlaybackException) {
                            super.onPlayerError(error)
                            Log.e("AudioPlayer", "Background Player Error")
                        }
                    })
                }
            }
        }
    }

    /**
     * When sectionsQueue is empty, any list from playBackground is cleared first, the note becomes
     * item 0 and playback starts. Otherwise the note is appended to the end of the running queue
     * without a duplicate check.
     */
    fun addToQueue(note: AudioNote, section: String) {
        //When mosaic is open, and clicking on the icon of one of the main cards, there's
        //a mosaic randomPool of items in the list while `sectionsQueue` is still empty [skipCheckDup]
        val skipCheckDups = uiState.value.sectionsQueue.isEmpty()

        if(skipCheckDups)
            clearMosaicMode()

        val mediaItem = MediaItem.Builder()
            .setUri(note.mp3Url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(note.title)
                    .setArtworkUri(Uri.parse(note.prevUrl))
                    .build()
            )
            .build()

        // The controller item is appended first and the queue and section entries after it, so all
        // three keep the same index for this note.
        _mediaController.update { controller ->
            controller?.apply { addMediaItem(mediaItem) }
        }

        // Update UI state
        val currentQueue = uiState.value.queue.toMutableList()
        currentQueue += note

        val currentSectionsQueue = uiState.value.sectionsQueue.toMutableList()
        currentSectionsQueue += section

        _uiState.update { currentState ->
            currentState.copy(
                queue = currentQueue,
                sectionsQueue = currentSectionsQueue
            )
        }
        validateSkipButtons()

        // Start playback if queue was empty
        if(skipCheckDups) {
            // Playback starts only for a freshly cleared queue; appending to a running queue
            // leaves the current item playing.
            requestAudioFocus()
            mediaController.value?.prepare()
            mediaController.value?.play()
        }
    }

    //Notes already queued with the same title and section are skipped
    fun addToQueue(notes: List<AudioNote>, section: String) {
        // Same rule as the single-note version: an empty sectionsQueue means the queue is cleared
        // and playback starts after adding.
        var shouldPlay = false
        if(uiState.value.sectionsQueue.isEmpty()) {
            clearMosaicMode()
            shouldPlay = true
        }

        val validNotes = notes.toMutableList()
        // Requires a connected controller because of !!. Read after any clearing above, so a fresh
        // queue skips the loop below.
        val itemCounter = mediaController.value!!.mediaItemCount

        // A note is dropped when a queued item in the same section has its title. Example: queued
        // [A in X, B in Y], notes [A, B, C] for X: A is dropped, B stays because its copy is in Y,
        // and B and C are appended, each with section X.
        for (i in 0 until itemCounter) {
            //title and section coincides
            if(notes.map { it.title }.contains(mediaController.value!!.getMediaItemAt(i).mediaMetadata.title) && uiState.value.sectionsQueue[i] == section) {

                val noteToRemove = notes.find { it.title == mediaController.value!!.getMediaItemAt(i).mediaMetadata.title }
                // find returns the first note with that title, so only one note per matching
                // queued item is dropped.
                noteToRemove?.let { validNotes.remove(it) }
            }
        }

        validNotes.forEach { note ->
            val mediaItem = MediaItem.Builder()
                .setUri(note.mp3Url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(note.title)
                        .setArtworkUri(Uri.parse(note.prevUrl))
                        .build()
                )
                .build()

            _mediaController.update { controller ->
                controller?.apply { addMediaItem(mediaItem) }
            }
        }

        // Update UI state
        val currentQueue = uiState.value.queue.toMutableList()
        currentQueue.addAll(validNotes)

        val currentSectionsQueue = uiState.value.sectionsQueue.toMutableList()
        // Adds one section entry per appended note, so sectionsQueue stays the same length as
        // queue.
        validNotes.forEach{ _ -> currentSectionsQueue += section }

        _uiState.update { currentState ->
            currentState.copy(
                queue = currentQueue,
                sectionsQueue = currentSectionsQueue
            )
        }
        validateSkipButtons()

        // Start playback if queue was empty
        if(shouldPlay) {
            requestAudioFocus()
            mediaController.value?.prepare()
            mediaController.value?.play()
        }
    }

    fun removeFromQueue(note: AudioNote, section: String) {
        // Requires a connected controller because of !!.
        val mediaItemCount = mediaController.value?.mediaItemCount!!

        var mediaItemIndex = 0
        for (i in 0 until mediaItemCount) {
            // Matches on both title and section. The break below means only the first matching
            // item is removed.
            if(note.title == mediaController.value?.getMediaItemAt(i)?.mediaMetadata?.title && section == uiState.value.sectionsQueue[i]) {
                _mediaController.update { controller ->
                    controller?.apply { removeMediaItem(i) }
                }
                mediaItemIndex = i
                break
            }
        }

        // Update UI state
        val currentQueue = uiState.value.queue.toMutableList()
        // Drops the first note that equals the argument, compared with the note's equals.
        currentQueue.remove(note)

        val currentSectionsQueue = uiState.value.sectionsQueue.toMutableList()
        currentSectionsQueue.removeAt(mediaItemIndex)

        // playIndex and title are re-read from the controller because removing an earlier item
        // shifts the current one. Example: playing index 3, item 1 removed, and the controller now
        // reports 2.
        _uiState.update { currentState ->
            currentState.copy(
                queue = currentQueue,
                playIndex = mediaController.value?.currentMediaItemIndex!!,
                title = mediaController.value?.currentMediaItem?.mediaMetadata?.title.toString(),
                sectionsQueue =  currentSectionsQueue
            )
        }

        validateSkipButtons()

        // An emptied queue resets the playing and ready flags and clears the title, so the UI
        // shows no current item.
        if(uiState.value.queue.isEmpty()) {
            _uiState.update { currentState ->
                currentState.copy(isPlaying = false, isReady = false, title = "")
            }
        }
    }

    //Removes every queued item that belongs to the given section
    fun removeFromQueue(notes: List<AudioNote>, section: String) {
        // Collects every index whose section matches, whatever notes holds. Example: sectionsQueue
        // [X, Y, X] for section X gives [0, 2], removed in the order 2 then 0.
        val getMediaItemIndexes = uiState.value.sectionsQueue
            .mapIndexed { index, s -> index to s }
            .filter { it.second == section }
            .map { it.first }

        // Highest index first so the remaining indexes stay valid
        val mediaItemIndexes = getMediaItemIndexes.sortedDescending()

        for (i in mediaItemIndexes) {
            _mediaController.update { controller ->
                controller?.apply { removeMediaItem(i) }
            }
        }

        // Update UI state
        val currentQueue = uiState.value.queue.toMutableList()
        // Queue entries go by equality with the given notes. removeAll with a collection removes
        // every occurrence of its elements, so when notes is non-empty every entry equal to
        // section leaves sectionsQueue.
        currentQueue.removeAll(notes)

        val currentSectionsQueue = uiState.value.sectionsQueue.toMutableList()
        currentSectionsQueue.removeAll(MutableList(notes.size) {section})

        _uiState.update { currentState ->
            currentState.copy(
                queue = currentQueue,
                playIndex = mediaController.value?.currentMediaItemIndex!!,
                title = mediaController.value?.currentMediaItem?.mediaMetadata?.title.toString(),
                sectionsQueue =  currentSectionsQueue
            )
        }
        validateSkipButtons()

        if(uiState.value.queue.isEmpty()) {
            _uiState.update { currentState ->
                currentState.copy(isPlaying = false, isReady = false, title = "")
            }
        } else {
            // When items remain, playback resumes and focus is requested again.
            resumeBackground()
        }
    }

    /**
     * Replaces the whole playlist. Focus is requested, then the controller items, queue and
     * sectionsQueue are cleared. The queue and sections are set directly, and sectionsQueue stays
     * empty, so a later addToQueue clears this list first. Example: 5 notes with index 2 add items
     * 0 to 4, seek to item 2 at 0 ms and play, and READY then fills title from queue[2].
     */
    fun playBackground(notes: List<AudioNote>, firstNoteToPlayIndex: Int, section: String, sectionIs: String) {
        requestAudioFocus()
        clearListMode()

        _uiState.update { currentState ->
            currentState.copy(
                queue = notes,
                playIndex = firstNoteToPlayIndex,
                mediaSection = section,
                currentSectionIs = sectionIs
            )
        }

        notes.forEach { note ->
            val mediaItem = MediaItem.Builder()
                .setUri(note.mp3Url)
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(note.title)
                        .setArtworkUri(Uri.parse(note.prevUrl))
                        .build()
                )
                .build()

            mediaController.value?.addMediaItem(mediaItem)
        }

        mediaController.value?.prepare()
        // Seeks to the chosen item at position 0 ms before play starts.
        mediaController.value?.seekTo(firstNoteToPlayIndex, 0)
        mediaController.value?.play()
    }

    /**
     * Called only from onCleared; it releases the controller and gives up focus.
     */
    private fun stopBackground() {
        mediaController.value?.release()

        _uiState.update { currentState ->
            currentState.copy(isPlaying = false)
        }
        abandonAudioFocus()
    }

    fun pauseBackground() {
        mediaController.value?.pause()
        _uiState.update { currentState ->
            currentState.copy(isPlaying = false)
        }
        // Abandoning focus here means a later GAIN is not delivered; playback only restarts
        // through an explicit resume or play.
        abandonAudioFocus()
    }

    fun resumeBackground() {
        requestAudioFocus()
        mediaController.value?.play()
        // isPlaying is set right away, without waiting for the player to report that it is
        // playing.
        _uiState.update { currentState ->
            currentState.copy(isPlaying = true)
        }
    }

    fun startUpdatingPositionBackground() {
        // Progress is stored in whole seconds, refreshed every 1000 ms. The loop ends when a newer
        // loop replaces it or when viewModelScope is cancelled in onCleared.
        val updateInterval = 1000L

        // Cancels the earlier ticker so that only one loop writes progress.
        positionUpdateJob?.cancel()
        positionUpdateJob = viewModelScope.launch {
            while (true) {
                _uiState.update { currentState ->
                    currentState.copy(
                        progress = millisecondsToSeconds(mediaController.value?.currentPosition ?: 0)
                    )
                }
                delay(updateInterval)
            }
        }
    }

    /**
     * The slider reports seconds as a Float: 12.7 -> 12 700 ms. The seek stays within the current
     * item, then playback resumes.
     */
    fun onSliderValueChangedBackground(value: Float) {
        val roundedProgress = secondsToMilliseconds(value)
        mediaController.value?.seekTo((roundedProgress))
        resumeBackground()
    }

    fun playNextBackground() {
        mediaController.value?.seekToNextMediaItem()

        // playIndex is moved locally and capped at the last index. Example: queue of 4 at index 3
        // stays at 3. A seek transition does not pass the AUTO check in the listener, so it is not
        // counted twice.
        _uiState.update { currentState ->
            currentState.copy(
                playIndex = if (currentState.playIndex < currentState.queue.size - 1)
                    currentState.playIndex + 1
                else
                    currentState.playIndex

            )
        }

        resumeBackground()
    }

    fun playPreviousBackground() {
        mediaController.value?.seekToPreviousMediaItem()

        // playIndex is moved back locally and never goes below 0, matching
        // seekToPreviousMediaItem, which changes item rather than restarting the current one.
        _uiState.update { currentState ->
            currentState.copy(
                playIndex = if (currentState.playIndex > 0)
                    currentState.playIndex - 1
                else
                    currentState.playIndex
            )
        }

        resumeBackground()
    }

    /**
     * auxCounter is only changed by countUp and resetCounter.
     */
    fun countUp() {
        _uiState.update { currentState ->
            currentState.copy(auxCounter = currentState.auxCounter + 1)
        }
    }
    fun resetCounter() {
        _uiState.update { currentState ->
            currentState.copy(auxCounter = 0)
        }
    }
    fun setSectionOpenState(isOpen: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isSectionOpen = isOpen)
        }
    }

    private fun secondsToMilliseconds(seconds :Float): Long {
        // Fractions of a millisecond are truncated.
        return (seconds*1000).toLong()
    }

    fun millisecondsToSeconds(ms :Long): Int {
        // Integer division truncates: 1 999 ms -> 1 s. Every duration and progress in uiState goes
        // through this.
        return (ms/1000).toInt()
    }

    private fun isFirstItemInQueuePlaying(isPlaying: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isFirstItemInQueuePlaying = isPlaying)
        }
    }

    private fun isLastItemInQueuePlaying(isPlaying: Boolean) {
        _uiState.update { currentState ->
            currentState.copy(isLastItemInQueuePlaying = isPlaying)
        }
    }

    internal fun updateCurrentSectionIs(section: String) {
        _uiState.update { currentState ->
            currentState.copy(currentSectionIs = section)
        }
    }

    internal fun updateCurrentMediaSection(section: String) {
        _uiState.update { currentState ->
            currentState.copy(mediaSection = section)
        }
    }

    /**
     * A one-item queue at index 0 sets both flags true. An empty queue gives first = true and last
     * = false, since size - 1 is -1.
     */
    fun validateSkipButtons() {
        if(uiState.value.playIndex == 0) isFirstItemInQueuePlaying(true) else isFirstItemInQueuePlaying(false)
        if(uiState.value.playIndex == uiState.value.queue.size -1) isLastItemInQueuePlaying(true) else isLastItemInQueuePlaying(false)
    }

    /**
     * Restores display state from values given in milliseconds, converting them to seconds, and
     * forces isReady true. The queue and the controller are left as they are.
     */
    fun restorePlayerState(
        currentTitle: String,
        currentArt: String,
        currentDuration: Long,
        currentProgress: Long,
        currentPlayIndex: Int,
        isPlaying: Boolean
    ) {
        _uiState.update { currentState ->
            currentState.copy(
                title = currentTitle,
                art = currentArt,
                duration = millisecondsToSeconds(currentDuration),
                progress = millisecondsToSeconds(currentProgress),
                playIndex = currentPlayIndex,
                isPlaying = isPlaying,
                isReady = true
            )
        }

        validateSkipButtons()
    }

    //Clears the controller items and the queue state
    private fun clearListMode() {
        _mediaController.update { controller ->
            controller?.apply { clearMediaItems() }
        }
        // Sections are cleared too, so the next addToQueue sees an empty sectionsQueue. Playback
        // speed and the skip flags are kept.
        clearSectionsQueue()

        _uiState.update { currentState ->
            currentState.copy(
                queue = emptyList(),
                playIndex = 0,
                title = "",
                mediaSection = ""
            )
        }
    }

    //Clears the controller items and the queue state
    private fun clearMosaicMode() {
        // Same steps as clearListMode; both addToQueue overloads reach it when sectionsQueue is
        // empty.
        _mediaController.update { controller ->
            controller?.apply { clearMediaItems() }
        }
        clearSectionsQueue()

        _uiState.update { currentState ->
            currentState.copy(
                queue = emptyList(),
                playIndex = 0,
                title = "",
                mediaSection = ""
            )
        }
    }

    private fun clearSectionsQueue() {
        _uiState.update { currentState ->
            currentState.copy(sectionsQueue = emptyList())
        }
    }

    fun changePlaybackSpeed() {
        // Example: speed 1.25 is at index 2, so it becomes 1.50; 1.50 is the last entry, so it
        // wraps to 1.00. A speed not in the array gives -1 and stays unchanged.
        val currentIndex = playbackSpeeds.indexOf(uiState.value.playbackSpeed)

        if(currentIndex != -1) {
            _uiState.update { currentState ->
                if(currentIndex == playbackSpeeds.size - 1)
                    currentState.copy(playbackSpeed = playbackSpeeds.first())
                else
                    currentState.copy(playbackSpeed = playbackSpeeds[currentIndex + 1])
            }
        }

        // Applies whatever speed uiState now holds, including an unchanged one, to the controller.
        _mediaController.update { controller ->
            controller?.apply { setPlaybackParameters(PlaybackParameters(uiState.value.playbackSpeed)) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // viewModelScope is cancelled with the ViewModel, which ends the progress ticker; this
        // call releases the controller and abandons focus.
        stopBackground()
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast needs the app's Application to be MyApplicationContext; any other
                // Application class throws ClassCastException here.
                val application = (this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as MyApplicationContext)
                AudioPlayerViewModel(application = application)
            }
        }
    }
}
