/*
 * Runs a media library service that exposes a browsable audio catalog and an ExoPlayer to
 * connected controllers. On creation it builds a JSON-backed source, registers a network callback,
 * and wraps the player in a MediaLibrarySession. The session's callback answers browse, playback,
 * search and custom-command requests, and most of those answers are deferred through
 * musicSource.callWhenLoaded. The download method fetches a remote config until one fetch
 * succeeds, then loads the source and tells controllers that the root changed, while
 * checkForUpdate refreshes sections once timeToUpdate has passed since lastUpdated. Authorization
 * lives in authStatus and MusicServiceStorage and decides how browseTree reloads, and a player
 * listener resets the custom button layout on each item transition.
 */
package com.tallevel.noticiasplay.sharedauto.media

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaLibraryService.LibraryParams
import androidx.media3.session.MediaLibraryService.MediaLibrarySession
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSession.ConnectionResult
import androidx.media3.session.MediaSession.MediaItemsWithStartPosition
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService
import com.google.common.util.concurrent.MoreExecutors
import com.google.gson.Gson
import com.tallevel.noticiasplay.sharedauto.R
import com.tallevel.noticiasplay.sharedauto.media.library.AbstractMusicSource
import com.tallevel.noticiasplay.sharedauto.media.library.BrowseTree
import com.tallevel.noticiasplay.sharedauto.media.library.ConfigDto
import com.tallevel.noticiasplay.sharedauto.media.library.JsonSource
import com.tallevel.noticiasplay.sharedauto.media.library.MusicServiceStorage
import com.tallevel.noticiasplay.sharedauto.media.library.MusicSource
import com.tallevel.noticiasplay.sharedauto.media.library.TabsDto
import com.tallevel.noticiasplay.sharedauto.media.library.getHasItems
import com.tallevel.noticiasplay.sharedauto.media.library.normalize
import com.tallevel.noticiasplay.sharedauto.media.library.setConfigDto

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import java.util.Timer
import java.util.concurrent.Executors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Open so a subclass can supply flavor, remoteJsonSource, enableSearch, the session activity and
 * its own callback. onCreate publishes the running service through the companion's instance field,
 * which onTaskRemoved and onDestroy set back to null.
 */
open class MusicService : MediaLibraryService() {
    /**
     * Assigned in initializeSessionAndPlayer during onCreate. onGetSession, onDestroy and the
     * listeners read it, so none of them may run before onCreate.
     */
    protected lateinit var mediaSession: MediaLibrarySession
    /**
     * Assigned in onCreate before the network callback is registered, because that callback's
     * onAvailable reads it.
     */
    private lateinit var musicSource: MusicSource
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Created and registered only on API 24 and later. onDestroy unregisters it only when it is
     * non-null, so older devices skip both steps.
     */
    var defaultNetworkCallback: ConnectivityManager.NetworkCallback? = null
    private var currentMediaItemIndex = 0
    /**
     * AUTH_STATUS_OPEN (1) means open access. Any other value, including the 0 that download sets
     * when storage holds no auth, makes browseTree reload with its restricted flag set to true.
     */
    internal var authStatus = 0
    /**
     * Epoch milliseconds of the last load or refresh. While it is still 0, checkForUpdate always
     * finds more than timeToUpdate elapsed.
     */
    private var lastUpdated = 0L
    /**
     * configLoaded blocks any fetch in download after a successful fetch. configLoading blocks a
     * second fetch while one is running, and getConfig clears it on both success and failure.
     */
    private var configLoaded = false
    private var configLoading = false
    /**
     * Set only inside download from the result of getConfig. Its freshTime is read into
     * timeToUpdate, and the whole object is handed to the source.
     */
    private lateinit var config : ConfigDto
    /**
     * Created in onCreate; onDestroy cancels it, purges it and drops the reference.
     */
    private var refreshTimer: Timer? = null
    /**
     * Fixed at true, so updateLayout always shows speedButton and never seekForwardButton.
     */
    val useSpeedButton = true
    /**
     * Decides in onConnect whether controllers are granted the library search command.
     */
    open val enableSearch = false
    /**
     * Minimum gap in milliseconds between refreshes in checkForUpdate. It stays at 60000 (one
     * minute) until a config load replaces it with the config's freshTime.
     */
    private var timeToUpdate = 60000L

    /**
     * Current playback speed multiplier, read by getSpeedIcon to choose the speed button's icon.
     */
    internal var speed = 1.0

    /**
     * Specifies how much in milliseconds the fast forward and rewind buttons will seek.
     */
    private val seekSizeInMillis = 15000L

    /**
     * Taken from the first queued item's "tab" extra in onSetMediaItems. checkForUpdate passes it
     * to refreshSection while the player is playing.
     */
    internal var tabPlaying: String = ""

    private var tabOpen: String = ""


    /**
     * Specifies the command button for skipping fifteen seconds back.
     */
    val seekBackButon = CommandButton.Builder()
        .setDisplayName("Siguiente")
        .setIconResId(R.drawable.ic_seek_backwards)
        .setSessionCommand(SessionCommand(COMMAND_SEEK_M15, Bundle()))
        .build()

    /**
     * Specifies the command button for skipping fifteen seconds forward.
     */
    val seekForwardButton = CommandButton.Builder()
        .setDisplayName("Anterior")
        .setIconResId(R.drawable.ic_seek_forward)
        .setSessionCommand(SessionCommand(COMMAND_SEEK_P15, Bundle()))
        .build()

    /**
     * Rebuilt on every read so the icon follows the current speed. updateLayout reads it each time
     * it sets the layout.
     */
    val speedButton: CommandButton
        get() = createSpeedButton()

    protected open val appId: String = ""
    /**
     * Passed to JsonSource and BrowseTree, and logged in onCreate. An override is already in
     * effect there because onCreate runs after construction.
     */
    protected open val flavor: String = ""

    /**
     * A single background thread wrapped as a listening executor. It is created on first use, when
     * onCreate passes it to JsonSource.
     */
    private val executorService: ListeningExecutorService by lazy {
        MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor())
    }

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings. The scope runs
     * on the main thread and is used by updateAuthStatus.
     */
    private val serviceJob = SupervisorJob()
    internal val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Created on first access. It needs applicationContext, which exists once the service is
     * attached.
     */
    internal val storage: MusicServiceStorage by lazy {
        MusicServiceStorage(applicationContext)
    }

    /**
     * Built on first access, so musicSource must already be set by then. The auth flag is read
     * from storage at that moment and is the one the tree starts with.
     */
    internal val browseTree: BrowseTree by lazy {
        BrowseTree(applicationContext, musicSource, storage.getAuth(), flavor)
    }

    private val playerListener = PlayerEventListener()

    /**
     * Starts true and is changed only by the network callback; in this class it is only logged.
     */
    private var noNetwork = true

    /**
     * The order matters: musicSource must exist before setConnectionListener, because its
     * onAvailable may call getHasItems and download, and also before the session, whose callbacks
     * read it.
     */
    override fun onCreate() {
        super.onCreate()
        Log.d("Auto", "onCreate() flavor:$flavor")
        musicSource = JsonSource(flavor, executorService, storage)
        setConnectionListener()
        initializeSessionAndPlayer()
        refreshTimer = Timer()
        instance = this
    }

    /**
     * Every controller receives the same session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession {
        return mediaSession
    }

    /**
     * When the task is removed, the service stops only if nothing is set to play, meaning
     * playWhenReady is false or the playlist is empty. Otherwise it keeps running so playback can
     * continue.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d("Auto", "onTaskRemoved()")

        val player = mediaSession.player
        if (!player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
            instance = null
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        Log.d("Auto", "onUnbind()")
        // The base result is kept and returned, and the service stops itself once clients have
        // unbound.
        val onUnbind = super.onUnbind(intent)
        stopSelf()
        return onUnbind
    }

    /**
     * Releases the player before the session that wraps it, then stops the timer and the network
     * callback so neither can call into a destroyed service.
     */
    override fun onDestroy() {
        Log.d("Auto", "onDestroy()")
        mediaSession.player.release()
        mediaSession.release()
        clearSourceListener()
        refreshTimer?.cancel()
        refreshTimer?.purge()
        if(defaultNetworkCallback != null){
            connectivityManager?.unregisterNetworkCallback(defaultNetworkCallback!!)
        }
        refreshTimer = null

        instance = null
        super.onDestroy()
    }

    /**
     * Both seek increments are set to seekSizeInMillis (15000 ms). ExoPlayer is asked to manage
     * audio focus and to react when audio becomes noisy.
     */
    private fun initializeSessionAndPlayer() {
        Log.d("Auto", "initializeSessionAndPlayer()")
        val audioAttributes = AudioAttributes.Builder().build()
        val exoPlayerBuilder = ExoPlayer.Builder(this).apply {
            setSeekBackIncrementMs(seekSizeInMillis)
            setSeekForwardIncrementMs(seekSizeInMillis)
        }
        val player = exoPlayerBuilder
            /* Sets the audio attributes and if the player should handle audio focus. */
            .setAudioAttributes(audioAttributes, true)
            /* Sets whether the player should handle becoming noisy automatically. */
            .setHandleAudioBecomingNoisy(true)
            .build()
        player.addListener(playerListener)
        // The session builder reads this lazy value at once, so the wrapper is created right away.
        // Controllers talk to the wrapper, while playerListener sits on the inner ExoPlayer.
        val replaceableForwardingPlayer by lazy { ReplaceableForwardingPlayer(player) }

        // The session activity is set only when getSingleTopActivity returns non-null, which
        // requires a subclass override.
        val session = MediaLibrarySession.Builder(
            this,
            replaceableForwardingPlayer,
            getCallback()
        ).also { builder -> getSingleTopActivity()?.let { builder.setSessionActivity(it) } }.build()

        mediaSession = session
    }

    /**
     * Overridable so a subclass can return its own MusicServiceCallback subtype.
     */
    open fun getCallback(): MediaLibrarySession.Callback {
        return MusicServiceCallback()
    }

    /**
     * An inner class so it can reach the service's musicSource, browseTree and fields. Most of its
     * methods return the future from callWhenLoaded, where a listener's resolve builds the answer
     * and its error gives an empty or error result.
     */
    open inner class MusicServiceCallback : MediaLibrarySession.Callback {

        override fun onSubscribe(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            // Every subscription is accepted at once, whatever the parentId. Change notifications
            // come from notifyChildrenChanged in download and in checkForUpdate.
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        /**
         * Both outcomes return an empty list at index 0 and position 0, so there is nothing to
         * resume.
         */
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo
        ): ListenableFuture<MediaItemsWithStartPosition> {
            return musicSource.callWhenLoaded(object :
                AbstractMusicSource.AudiosLoadedListener<MediaItemsWithStartPosition> {
                override fun resolve(): MediaItemsWithStartPosition {
                    return MediaItemsWithStartPosition(emptyList(), 0, 0)
                }

                override fun error(): MediaItemsWithStartPosition {
                    return MediaItemsWithStartPosition(emptyList(), 0, 0)
                }

            })

        }

        /**
         * Starts from the default grant and adds the five custom command strings from the
         * companion. The session rejects custom commands that are not in this set before
         * onCustomCommand is reached.
         */
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            val connectionResult = super.onConnect(session, controller)
            val sessionCommands = connectionResult.availableSessionCommands.buildUpon()
                .add(SessionCommand(COMMAND_RELOAD_AUDIOS, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_SEEK_M15, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_SEEK_P15, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_SPEED, Bundle.EMPTY))
                .add(SessionCommand(COMMAND_NOTIFY_AUTH_CHANGE, Bundle.EMPTY))

            // Library search is removed or added depending on enableSearch.
            if(!this@MusicService.enableSearch){
                sessionCommands.remove(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)
            } else {
                sessionCommands.add(SessionCommand.COMMAND_CODE_LIBRARY_SEARCH)
            }

            val commands = sessionCommands.build()
            // The default player commands are kept unchanged.
            return ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands)
                .setAvailablePlayerCommands(connectionResult.availablePlayerCommands)
                .build()
        }


        /**
         * Answered immediately without waiting for the source. The root item comes from
         * browseTree, which may be built by this very first access.
         */
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            Log.d("Auto", "onGetLibraryRoot()")
           val extras = Bundle().apply {
                // This extra tells browsing clients that search is not offered; the incoming
                // params are replaced by these new ones.
                putBoolean("android.media.browse.SEARCH_SUPPORTED", false)
            }
            val params = LibraryParams.Builder().setExtras(extras).build()
            return Futures.immediateFuture(
                LibraryResult.ofItem(
                    browseTree.rootMediaItem,
                    params
                )
            )
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            Log.d("Auto", "onGetChildren()")

            // Only a browse of the root starts a download, and only when musicSource is set and
            // has no items yet.
            if(parentId == "/"){
                if(this@MusicService::musicSource.isInitialized && !musicSource.getHasItems()){
                    download()
                }
            }

            // Both the tab names and parentId go through normalize before they are compared. If
            // getInfo or its tabs are null, the result is null and onTabChanged is skipped.
            val tabs =  musicSource.getInfo()
                ?.tabs?.let { tabs ->
                   tabs.firstOrNull {
                        it.nombre.normalize() == parentId.normalize()
                    }?.data
                }

            tabs?.let{
               onTabChanged(it)
            }

            // Only the browser making this request is notified if the refresh changes data.
            checkForUpdate(session, listOf(browser))

            // The result is held until the source has loaded. An unknown parentId gives an empty
            // list, and a load error gives error code RESULT_ERROR_UNKNOWN.
            return musicSource.callWhenLoaded(object :
                AbstractMusicSource.AudiosLoadedListener<LibraryResult<ImmutableList<MediaItem>>> {
                override fun resolve(): LibraryResult<ImmutableList<MediaItem>> {
                    return LibraryResult.ofItemList(
                        browseTree[parentId] ?: ImmutableList.of(),
                        LibraryParams.Builder().build()
                    )
                }

                override fun error(): LibraryResult<ImmutableList<MediaItem>> {
                    return LibraryResult.ofError(LibraryResult.RESULT_ERROR_UNKNOWN)
                }
            })
        }


        /**
         * A single item with a non-empty search query is replaced by browseTree.search results,
         * starting at index 0. A single plain item is expanded to its tab's items, starting at its
         * own position. Several items are used as given, from index 0. For example, a tab holding
         * a, b and c with b requested gives the list a, b, c at index 1. The start position is
         * always 0 ms.
         */
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaItemsWithStartPosition> {
            Log.d("Auto", "onSetMediaItems()")
            return musicSource.callWhenLoaded(object :
                AbstractMusicSource.AudiosLoadedListener<MediaItemsWithStartPosition> {
                override fun resolve(): MediaItemsWithStartPosition {
                    var list: List<MediaItem>
                    var index = 0
                    val mediaItem = mediaItems.first()
                    val size = mediaItems.size
                    if (size == 1) {
                        val searchQuery = mediaItem.requestMetadata.searchQuery
                        if (searchQuery != null && searchQuery.isNotEmpty()) {
                            list = browseTree.search(searchQuery)
                        } else {
                            // The tab is looked up by the item's own mediaId, and a null result
                            // becomes an empty list.
                            val items = browseTree.getMediaItemsForTab(mediaItem.mediaId) ?: arrayListOf()
                            index = items.indexOfFirst { it.mediaId == mediaItem.mediaId }
                            list = items
                        }
                    } else {
                        list = mediaItems
                    }

                    // An empty list leaves tabPlaying at its previous value; a first item without
                    // a "tab" extra sets it to an empty string.
                    if(list.isNotEmpty()){
                        tabPlaying = list.first().mediaMetadata.extras?.getString("tab") ?: ""
                    }

                    return MediaItemsWithStartPosition(
                        list,
                        index,
                        0
                    )
                }

                override fun error(): MediaItemsWithStartPosition {
                    return MediaItemsWithStartPosition(emptyList(), 0, 0)
                }
            })
        }


        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ):  ListenableFuture<SessionResult>  {
            Log.d("Auto", "onCustomCommand()")
            // CustomCommandListener handles the command once the source is loaded; args is not
            // passed to it.
            return musicSource.callWhenLoaded(CustomCommandListener(customCommand, this@MusicService, session))
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            Log.d("Auto", "onSearch() query:$query")

            // SearchListener receives the query, browser and params and runs once the source is
            // loaded.
            return musicSource.callWhenLoaded(SearchListener(this@MusicService, query, browser, params))
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            Log.d("Auto", "onGetSearchResult() query:$query")
            // SearchResultListener builds the result from the query once the source is loaded;
            // page and pageSize are not passed to it.
            return musicSource.callWhenLoaded(SearchResultListener(this@MusicService, query))
        }

    }


    /**
     * Saves whether code equals AUTH_STATUS_OPEN, then reloads browseTree on the main thread. For
     * example, code 1 saves true and reloads with restricted false, while code 0 saves false and
     * reloads with restricted true.
     */
    fun updateAuthStatus(code: Int){
        authStatus = code
        storage.setAuth(authStatus == AUTH_STATUS_OPEN)
        serviceScope.launch {
            browseTree.reload(authStatus != AUTH_STATUS_OPEN)
        }
    }

    /**
     * Runs in a new IO coroutine that is not tied to serviceScope. The source load and the
     * lastUpdated stamp always run, even when the config fetch is skipped.
     */
    fun download(){
        CoroutineScope(Dispatchers.IO).launch {
            if(!configLoaded && !configLoading){
                configLoading = true
                // authStatus is restored from storage on each fetch attempt, before the config
                // arrives.
                authStatus = if(storage.getAuth()){
                    AUTH_STATUS_OPEN
                }else{
                    0
                }
                // Suspends until getConfig finishes. After a failed fetch the source still
                // receives a config, one whose lists are empty.
                config = getConfig().await()
                timeToUpdate = config.config.freshTime
                musicSource.setConfigDto(config)
            }

            val listener = object : MusicSource.SourceUpdatedListener{
                override fun notifyDataSetChanged() {
                    browseTree.reload(authStatus != AUTH_STATUS_OPEN)
                    // Every session's connected controllers are notified through mediaSession that
                    // the root "/" changed; 50 is passed as the item count.
                    sessions.forEach { session ->
                        session.connectedControllers.forEach {
                            mediaSession.notifyChildrenChanged(
                                it,
                                "/",
                                50,
                                null
                            )
                        }
                    }
                }
            }

            musicSource.load(listener)
            // Stamped right after load is called, not when its listener fires.
            lastUpdated = System.currentTimeMillis()
        }
    }

    /**
     * Reads the remote JSON through a blocking stream on the IO dispatcher and parses it into
     * ConfigDto with Gson. It caches the re-serialized JSON in storage, then marks the config as
     * loaded. Any exception yields a config with two empty lists and leaves configLoaded false.
     */
    private fun getConfig() : Deferred<ConfigDto> = CoroutineScope(Dispatchers.IO).async {
        var config: ConfigDto? = null
        var networkUri = remoteJsonSource
        try {
            val url = URL(networkUri.toString())
            // use closes the reader, and with it the stream, whether parsing succeeds or throws.
            config = BufferedReader(InputStreamReader(url.openStream())).use { Gson().fromJson(it, ConfigDto::class.java) }
            val json = Gson().toJson(config)
            storage.setCachedConfig(json)
            configLoaded = true
            configLoading = false
        } catch (e: Exception) {
            config = ConfigDto(ConfigDto.Config(emptyList(), emptyList()))
            // The next download fetches the config again.
            configLoading = false
        }
        return@async config!!
    }


    /**
     * A hook called from onGetChildren with the data of the tab being browsed; it does nothing
     * here.
     */
    open fun onTabChanged(tabDto: TabsDto.TabData) {
    }

    /**
     * Acts only when more than timeToUpdate ms have passed since lastUpdated. For example, with
     * 60000 and a last update 61000 ms ago it refreshes, but at 59000 ms it does nothing. Its
     * listener reloads browseTree, notifies only the given controllers for each tab id, and stamps
     * lastUpdated when the data changes.
     */
    private fun checkForUpdate(session: MediaSession, browser: List<MediaSession.ControllerInfo>) {
        if((System.currentTimeMillis() - lastUpdated) > timeToUpdate){
            Log.d("Auto", "checkForUpdate() shouldUpdate")
            val listener = object : MusicSource.SourceUpdatedListener {
                override fun notifyDataSetChanged() {
                    browseTree.reload(authStatus != AUTH_STATUS_OPEN)
                    browseTree.tabs.forEach {  tabId ->
                        browser.forEach { controller ->
                            mediaSession.notifyChildrenChanged(
                                controller,
                                tabId,
                                50,
                                null
                            )
                        }
                    }
                    lastUpdated = System.currentTimeMillis()
                }
            }

            // isPlaying is checked at call time, so a paused or idle player passes an empty list.
            val listTabs = if(session.player.isPlaying){
                //No refresh el tab que se esta reproduciendo
                listOf(tabPlaying)
            }else{
                emptyList()
            }

            musicSource.refreshSection(listTabs, listener)
        }
    }

    private fun clearSourceListener() {
    }

    /**
     * On API 24 and later it registers a default-network callback. A network becoming available
     * clears noNetwork and starts download if the source has no items yet, and a lost network sets
     * noNetwork. If a default network already exists, Android reports it soon after registration,
     * which can start the first download. Below API 24 nothing is registered.
     */
    private fun setConnectionListener() {
        connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            defaultNetworkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    super.onAvailable(network)
                    noNetwork = false
                    Log.d("Auto", "setConnectionListener() noNetwork:$noNetwork")
                    if(!musicSource.getHasItems()){
                        download()
                    }
                }

                override fun onLost(network: Network) {
                    super.onLost(network)
                    noNetwork = true
                    Log.d("Auto", "setConnectionListener() noNetwork:$noNetwork")
                }
            }
            connectivityManager?.registerDefaultNetworkCallback(defaultNetworkCallback!!)
        }
    }

    /**
     * Attached to the inner ExoPlayer, so it sees the player's own events.
     */
    private inner class PlayerEventListener: Player.Listener {

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            super.onMediaItemTransition(mediaItem, reason)
            updateLayout(mediaSession)
        }

        override fun onEvents(player: Player, events: Player.Events) {
            // Keep track of the index of the current media item
            if (events.contains(Player.EVENT_POSITION_DISCONTINUITY) ||
                events.contains(Player.EVENT_MEDIA_ITEM_TRANSITION) ||
                events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)
            ) {
                currentMediaItemIndex = player.currentMediaItemIndex
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Generic error as a fall back
            var messageToDisplay = R.string.generic_error
            // Log detailed error details
            Log.e(TAG, "Player error: " + error.errorCodeName + " (" + error.errorCode + ")", error)
            // Bad HTTP status or missing file means the media could not be found
            if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS || error.errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND) {
                messageToDisplay = R.string.error_media_not_found
            }
            Toast.makeText(applicationContext, messageToDisplay, Toast.LENGTH_LONG).show()
        }
    }

     /**
      * Sets the two custom buttons in an order that depends on whether a next item exists. With no
      * next item the speed button comes first; otherwise seek-back comes first.
      */
     internal fun updateLayout(mediaSession: MediaSession) {
        Log.d("Auto", "updateLayout()")
        if (!mediaSession.player.hasNextMediaItem()) {
            mediaSession.setCustomLayout(
                if (useSpeedButton) {
                    ImmutableList.of(speedButton, seekBackButon)
                } else {
                    ImmutableList.of(seekForwardButton, seekBackButon)
                }
            )
        } else {
            mediaSession.setCustomLayout(
                if (useSpeedButton) {
                    ImmutableList.of(seekBackButon, speedButton)
                } else {
                    ImmutableList.of(seekBackButon, seekForwardButton)
                }
            )
        }

    }

    private fun createSpeedButton(): CommandButton {
        val speedButton = CommandButton.Builder()
            .setDisplayName("Velocidad de reproducción")
            .setIconResId(getSpeedIcon())
            .setSessionCommand(SessionCommand(MusicService.COMMAND_SPEED, Bundle()))
            .build()

        return speedButton
    }

    /**
     * Compares speed exactly against five Double values. Any other value, for example 1.1, falls
     * back to the 1x icon.
     */
    private fun getSpeedIcon() : Int{
        return when(speed){
            1.0 -> R.drawable.ic_1xspeed
            1.25 -> R.drawable.ic_125xspeed
            1.5 -> R.drawable.ic_150xspeed
            1.75 -> R.drawable.ic_175xspeed
            2.0 -> R.drawable.ic_2xspeed
            else -> R.drawable.ic_1xspeed
        }
    }

    /**
     * instance is null before onCreate, after onDestroy, and after onTaskRemoved stops the
     * service.
     */
    companion object {
        var instance : MusicService? = null

        const val USE_CACHE = false
        /**
         * These strings are the actions of the custom SessionCommands granted in onConnect and
         * used by the layout buttons.
         */
        const val COMMAND_RELOAD_AUDIOS = "RELOAD"
        const val COMMAND_SEEK_M15 = "SEEK_M15"
        const val COMMAND_SEEK_P15 = "SEEK_P15"
        const val COMMAND_SPEED = "SPEED"
        const val COMMAND_NOTIFY_AUTH_CHANGE = "AUTH_CHANGE"

        const val USE_TIMER = false

        //Auth
        const val AUTH_STATUS_OPEN = 1
        const val KEY_AUTH_STATUS = "AUTH"

        const val TAG = "MusicService"

        /**
         * Saves the same flag as updateAuthStatus without needing a running service. It builds its
         * own storage from the given context and does not reload any browse tree.
         */
        fun saveAuthStatus(context: Context, code: Int) {
            MusicServiceStorage(context).setAuth(code == AUTH_STATUS_OPEN)
        }     }

    open fun getBackStackedActivity(): PendingIntent? {
        return null
    }

    /**
     * A non-null intent returned by an override becomes the session activity that controllers can
     * launch.
     */
    open fun getSingleTopActivity(): PendingIntent? {
        return null
    }


    /**
     * Open so a subclass can point getConfig at another config file.
     */
    protected open val remoteJsonSource: Uri =
        Uri.parse("https://feeds.example/auto/config_debug.json")

}
