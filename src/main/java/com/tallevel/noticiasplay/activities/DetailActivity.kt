/*
 * Shows one or more news articles in a detail screen with toolbar actions, a floating share menu
 * and an audio bar that plays the article's MP3. A companion open() call packs extras and a static
 * list; initViewModel turns them into a DetailActivityViewModel, and restoreData uses it to put a
 * pager, a URL-downloaded article or a single article into detail_container. Toolbar and menu
 * actions run on currentArticle, which asks whichever fragment holds the container. Page changes
 * from ViewModelOnPageChanged go through onPageChanged, which refreshes the icons and rebuilds the
 * ArticuloAudio. That audio is downloaded to a temp file and played by an ExoPlayer whose listener
 * drives the seekbar and audio focus. onSaveInstanceState stores the audio, FAB and paging state
 * that restoreData reads back after recreation.
 */
package com.tallevel.noticiasplay.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.Menu
import android.view.MotionEvent
import android.view.View
import android.view.ViewAnimationUtils
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.badge.BadgeDrawable
import com.google.android.material.badge.BadgeUtils
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.comentarios.ComentariosFragment
import com.tallevel.noticiasplay.dialogs.FontSizeDialog
import com.tallevel.noticiasplay.fragments.DetailFragment
import com.tallevel.noticiasplay.fragments.PagerDetailFragment
import com.tallevel.noticiasplay.interfaces.SwitchViewListener
import com.tallevel.noticiasplay.objects.Action
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloAudio
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.objects.ArticuloPersonalize
import com.tallevel.noticiasplay.objects.ArticuloRel
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.DownloadAudio
import com.tallevel.noticiasplay.utilities.ExtrasHandler
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.utilities.isOpen
import com.tallevel.noticiasplay.viewmodels.DetailActivityViewModel
import com.tallevel.noticiasplay.viewmodels.ViewModelOnPageChanged
import com.tallevel.noticiasplay.views.ExpandingFAB
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Overrides several ParentActivity hooks: onCredentialsUpdated, getCloseBehavior and
 * onContentStatusUpdated. The content status hook decides whether the toolbar buttons count as
 * enabled.
 */
class DetailActivity : ParentActivity() {

    /**
     * Nesting level of the pager now shown. It is saved and restored with the instance state and
     * passed to the first PagerDetailFragment.
     */
    private var currentDepthLevel = 0
    /**
     * Read from config in onCreate through coarseInt, with 1 as the fallback value.
     */
    private var maxDepthLevel = 0

    /**
     * Stacks a new pager one level deeper over the current content. With currentDepthLevel 0 the
     * new pager gets depth 1 and the tag PagerDetailFragment.TAG + "1", so each level has its own
     * back stack entry and Back returns to the level below. The parameter shadows the field of the
     * same name, and the field is not changed here.
     */
    fun openOnTop(lstArtParciales: List<ArticuloBase>, index: Int, idPortada: Int, currentDepthLevel: Int) {
        val depthLevel = currentDepthLevel + 1
        Log.i(TAG, "[Cxense] current:$currentDepthLevel, depthLevel:$depthLevel")
        if (Connectivity.isOnline(this)) {
            loadFragment(
                PagerDetailFragment.getInstance(
                    lstArtParciales,
                    index,
                    idPortada,
                    depthLevel,
                    null
                ), PagerDetailFragment.TAG + depthLevel,
                true
            )
        } else {
            // When offline only a log line is written; the user sees nothing.
            Log.e(TAG, "openOnTop() No se tiene conexión a internet")
        }
    }

    /**
     * A value of -1 hides the listen button, both in onCreate and in changeIconStatus.
     */
    private var idSeccion = 0
    /**
     * Compared with tipo_art_busquedaei and tipo_art_favorito in setupShareFAB to shorten the
     * share menu.
     */
    private var tipoArticulo: Byte = 0
    private var nombreSeccion: String? = null
    /**
     * Open and visible state of the share FAB. It is read back from the bundle, or taken from the
     * old FAB in onConfigurationChanged, and handed to ExpandingFAB.setup when the FAB is rebuilt.
     */
    private var efabOpen = false
    private var efabVisible = false

    /**
     * Told by showAudioControls whether the audio bar is being shown or hidden.
     */
    private var switchListener: SwitchViewListener? = null
    /**
     * Set to true on the first load and carried through the saved instance state.
     */
    private var mAlreadyLoaded = false
    private lateinit var toolbar: Toolbar
    /**
     * Notified only when the app bar switches between fully expanded (offset 0) and any other
     * offset.
     */
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    /**
     * Comment count of the current article, set in changeIconStatus. A value of 0 hides the
     * comments button.
     */
    private var totalComentarios = 0
    /**
     * Last visibility sent to menuListener, so repeated offsets with the same result do not notify
     * again.
     */
    private var lastVisibility = false
    private lateinit var escucharNota: ImageButton
    private lateinit var showComments: ImageButton
    private lateinit var seekbarContainer: LinearLayout
    private lateinit var audioTitle: TextView
    private lateinit var audioStart: TextView
    private lateinit var audioEnd: TextView
    private lateinit var audioProgress: SeekBar
    private lateinit var playButton: ImageView
    private lateinit var playSpeedButton: Button
    private var appBarDetail: AppBarLayout? = null
    private lateinit var shareFAB: ExpandingFAB
    /**
     * Translation restored from the bundle and applied to the new FAB in the first pre-draw pass,
     * once the FAB exists.
     */
    private var shareFABTranslation = 0f
    /**
     * onCreate updates the icons for the list's current page only while this is 0, then increments
     * it. The day/night button sets it to 1.
     */
    private var counter = 0
    /**
     * isPlaying is set by resumeAudio and cleared by stopAudio; isPause is set by pauseAudio.
     * isPlaying stays true while paused, so "sounding" means isPlaying && !isPause.
     */
    private var isPlaying = false
    private var isPause = false
    /**
     * True while the audio bar was opened with the listen button. setupAudioPlaylist then
     * downloads the new page's audio right away, so playback follows the pager.
     */
    private var continuePlaying = false
    /**
     * Set by onConfigurationChanged so that the next onPageChanged call is skipped once.
     */
    private var configChanged = false
    /**
     * Built by setupAudioPlaylist. While null, downloadAudio returns and showAudioControls only
     * logs.
     */
    private var audio: ArticuloAudio? = null
    private var audioManager: AudioManager? = null
    /**
     * Only built on Android O and later. Older versions use requestChangeListener instead.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * Values restored from the bundle and used once. audiobarVisible reopens the bar and
     * audiobarPath is replayed in the first pre-draw. audiobarCurrent (ms) and audiobarPaused are
     * applied and reset when the player reports STATE_READY.
     */
    private var audiobarPaused = false
    private var audiobarVisible = false
    private var seekbarVisible = false
    private var audiobarCurrent = 0
    private var audiobarPath: String? = null
    private var trialContentId: String? = null
    private var currentPage = 0
    private var lstArticulos: List<ArticuloBase>? = null
    /**
     * Observed in viewModelEnabledViewPagerObserver. onContentStatusUpdated uses it to enable or
     * disable pager swiping.
     */
    val viewModelOnPageChanged: ViewModelOnPageChanged by viewModels()

    private var commentsBadgeDrawable: BadgeDrawable? = null
    /**
     * Set when the badge is detached for a zero count, so a later positive count attaches it to
     * showComments again.
     */
    private var commentsBadgeHidden = false

    /**
     * Keeps audio focus in step with playback: focus is held while the player is playing and given
     * up as soon as it stops.
     */
    private val exoPlayerListener: Player.Listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                requestFocus()
            } else {
                abandonFocus()
            }
        }

        // READY fills in the duration and starts playback, then applies any position or pause
        // restored from the bundle. ENDED rewinds the player, resets the bar through stopAudio and
        // shows the play icon.
        override fun onPlaybackStateChanged(playbackState: Int) {
            super.onPlaybackStateChanged(playbackState)
            if (playbackState == ExoPlayer.STATE_READY) {
                Log.d(TAG, "audioPlayer -> STATE_READY")
                // Duration in milliseconds. For 125000 ms, min is 2 and sec is 125 % 60 = 5, so
                // the label reads "2:05". The seekbar max is set in the same milliseconds.
                val d = audioPlayer.duration
                val min = TimeUnit.MILLISECONDS.toMinutes(d).toInt()
                val sec = (d / 1000 % 60).toInt()
                audioEnd.text = String.format(Locale.getDefault(), "%d:%02d", min, sec)
                audioEnd.visibility = View.VISIBLE
                audioProgress.max = d.toInt()
                audioProgress.isEnabled = true
                // Called on every READY report, so a freshly prepared item starts playing without
                // a separate play call.
                resumeAudio()
                if (audiobarCurrent != 0) {
                    audioPlayer.seekTo(audiobarCurrent.toLong())
                    audioProgress.progress = audiobarCurrent
                    audiobarCurrent = 0
                }
                if (audiobarPaused) {
                    pauseAudio()
                    audiobarPaused = false
                }
            } else if (playbackState == ExoPlayer.STATE_ENDED) {
                Log.d(TAG, "audioPlayer -> STATE_ENDED")
                audioPlayer.seekTo(0)
                stopAudio()
                playButton.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_play_circle, null))
            }
        }
    }

    private lateinit var audioPlayer: ExoPlayer
    private lateinit var viewModel: DetailActivityViewModel

    /**
     * Pagers rebuild their adapter so every page picks up the new size. A single DetailFragment is
     * given the new value h directly. onStart reattaches this listener to a dialog that survived
     * recreation.
     */
    private val ofcListener = FontSizeDialog.OnFontChangeListener { h ->
        val detailFragment =
            supportFragmentManager.findFragmentById(R.id.detail_container)
        if (detailFragment is PagerDetailFragment) {
            detailFragment.reloadAdapter()
        } else if (detailFragment is DetailFragment) {
            detailFragment.updateFontSize(h)
        }
    }

    fun setOnMenuVisibilityListener(l: ActionBar.OnMenuVisibilityListener?) {
        menuListener = l
    }

    /**
     * Offline, a toast is shown. An empty URL does nothing. Otherwise the JSON is parsed into a
     * new Articulo by ArticuloParser. The callback ignores its two arguments: whenever the
     * activity is still alive it shows the article in a DetailFragment without a back stack entry,
     * then builds the audio playlist.
     */
    fun openArticle(urlArticulo: String?) {
        if (Connectivity.isOnline(this)) {
            if (!Utilities.isNullorEmpty(urlArticulo)) {
                val mArticulo = Articulo()
                val activity: DetailActivity = this
                JsonDownloader()
                    .parser(
                        ArticuloParser(
                        this,
                        mArticulo))
                    .async(urlArticulo, { _, _ ->
                        if (Utilities.isActivityAlive(activity)) {
                            activity.loadFragment(
                                DetailFragment.getInstance(
                                    mArticulo,
                                    0,
                                    0,
                                    idSeccion,
                                    nombreSeccion,
                                    false,
                                    false,
                                    0
                                ),
                                "DetailFragment",
                                false
                            )
                            setupAudioPlaylist(mArticulo)
                            // changeIconStatus wraps its work in runOnUiThread, so the view
                            // updates still run on the main thread even when started from the IO
                            // dispatcher.
                            CoroutineScope(Dispatchers.IO).launch {
                                activity.changeIconStatus(mArticulo)
                            }
                        }
                    })
            }
        } else {
            Utilities.showCustomToast(
                getString(R.string.msg_no_conexion),
                Toast.LENGTH_SHORT,
                Utils.TOAST_CENTER,
                this
            )
        }
    }

    fun setSwitchListener(listener: SwitchViewListener) {
        switchListener = listener
    }

    /**
     * Reads the view model on every creation, because it survives recreation; a null section gives
     * an empty name. On first creation it picks one source in priority order: a non-empty list,
     * then a URL, then a single article, and otherwise it closes the screen. After recreation the
     * fragments come back through the FragmentManager, so only UI and audio state is read from the
     * bundle.
     */
    private fun restoreData(savedInstanceState: Bundle?, context: Context) {
        // Restore data from ViewModel
        val urlArticulo = viewModel.urlArticulo
        val articulo = viewModel.articulo
        lstArticulos = viewModel.lstArticulos
        idSeccion = viewModel.idSeccion
        tipoArticulo = viewModel.tipoArticulo
        trialContentId = viewModel.trialContentId
        currentPage = viewModel.currentPage
        val seccion = Utils.getDataManager(context).getSeccion(idSeccion)
        nombreSeccion = if (seccion != null) seccion.nombre else ""
        // Fin restaurar datos en ViewModel

        // Al cargar por primera vez
        if (savedInstanceState == null) {
            // Indica si ya se cargaron los datos por primera vez
            if (!mAlreadyLoaded) {
                mAlreadyLoaded = true
            }

            // Es una lista sugerida de lecturas
            when {
                !Utilities.isNullorEmptyList(lstArticulos) -> {
                    // Example: a list of 3 items with currentPage 1 opens the pager on the second
                    // article at depth currentDepthLevel.
                    loadFragment(
                        PagerDetailFragment.getInstance(
                            lstArticulos,
                            currentPage,
                            idSeccion,
                            currentDepthLevel,
                            trialContentId
                        ), PagerDetailFragment.TAG, false
                    )
                }
                // Es solo una nota
                !Utilities.isNullorEmpty(urlArticulo) -> {
                    openArticle(urlArticulo)
                }
                articulo != null -> {
                    loadFragment(
                        DetailFragment.getInstance(
                            articulo,
                            0,
                            0,
                            idSeccion,
                            nombreSeccion,
                            false,
                            false,
                            0
                        ), "DetailFragment", false
                    )
                    // The cast assumes that an article with tipo 1 is an Articulo. audioTitle does
                    // not exist yet, so only the ArticuloAudio is built here.
                    if (articulo.tipo == 1) {
                        setupAudioPlaylist(articulo as Articulo)
                    }
                }
                else -> {
                    // No list, URL or article was given, so there is nothing to show.
                    finish()
                }
            }
        } else { // Cuando se reconstruye la actividad
            // Mandar a llamar los datos que se salvaron en OnSaveInstance
            efabOpen = savedInstanceState.getBoolean(KEY_EFAB_OPEN)
            efabVisible = savedInstanceState.getBoolean(KEY_EFAB_VISIBLE)
            // This replaces the page read from the view model just above.
            currentPage = savedInstanceState.getInt(KEY_CURRENT_PAGE)
            mAlreadyLoaded = savedInstanceState.getBoolean(KEY_ALREADY_LOADED)
            audiobarVisible = savedInstanceState.getBoolean(KEY_AUDIOBAR_VISIBLE, false)
            audiobarPaused = savedInstanceState.getBoolean(KEY_AUDIOBAR_PAUSED, false)
            audiobarCurrent = savedInstanceState.getInt(KEY_AUDIOBAR_CURRENT, 0)
            audiobarPath = savedInstanceState.getString(KEY_AUDIOBAR_PATH)
            shareFABTranslation = savedInstanceState.getFloat(KEY_SHAREFAB_TRANSLATION, 0f)
            currentDepthLevel = savedInstanceState.getInt(KEY_CURRENT_DEPTH_LEVEL)
        }
    }

    /**
     * The article comes from the ExtrasHandler cache by key. If that misses and an id was sent, it
     * is loaded again from the data manager. ViewModelProvider uses the factory only when no view
     * model exists yet for this activity. Afterwards listData is cleared so the companion no
     * longer holds the list. Without extras the default provider is used.
     */
    private fun initViewModel() {
        val extras = intent.extras
        if (extras != null) {
            var article: ArticuloBase? = null
            val key = extras.getString(KEY_ARTICLE_CACHE_KEY)
            val articleId = extras.getInt(KEY_ARTICLE_ID)
            val caller = javaClass.simpleName
            article = ExtrasHandler.get(key, caller) as ArticuloBase?

            if (article == null && articleId != 0)
                article = Utils.getDataManager(this).getArticulo(articleId)

            viewModel = ViewModelProvider(
                this,
                DetailActivityViewModel.Factory(
                    extras.getInt(KEY_CURRENT_PAGE),
                    extras.getInt(KEY_ID_SECCION),
                    extras.getByte(KEY_TIPOART),
                    extras.getString(KEY_TRIAL_CONTENT_ID),
                    extras.getString(KEY_URL_ARTICLE),
                    article,
                    listData
                )
            ).get(DetailActivityViewModel::class.java)
            listData = null
        } else {
            viewModel = ViewModelProvider(this).get(DetailActivityViewModel::class.java)
        }
    }

    /**
     * Needs both the bar view and an audio. With a listener present, it sends an infostats event
     * from the audio's fields, for showing and hiding alike, and then forwards the flag.
     */
    private fun showAudioControls(show: Boolean) {
        val audio = this.audio

        if (this::seekbarContainer.isInitialized && audio != null) {
            seekbarContainer.visibility = if (show) View.VISIBLE else View.GONE

            if (switchListener != null) {
                // Enviar infoStats
                Utils.sendInfostats(applicationContext,
                    "84",
                    audio.infostatsIdfp,
                    audio.infostatsFechapub,
                    audio.libre == 1,
                    null)

                // Navigate response back to Fragment
                switchListener!!.switchView(show)
            }
        }else{
            Log.w(TAG, "showAudioControls() seekbarContainer.isInitialized?:"+this::seekbarContainer.isInitialized+"  audio.isInitialized:"+(audio != null))
        }
    }

    /**
     * Replaces whatever fragment holds detail_container. commitAllowingStateLoss lets late
     * callers, such as the download callback in openArticle, commit after the state was saved
     * without an exception, though such a commit may be lost on recreation.
     */
    private fun loadFragment(f: Fragment, tag: String?, addToBackstack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.detail_container, f, tag)
        if (addToBackstack) transaction.addToBackStack(tag)
        transaction.commitAllowingStateLoss()
    }

    /**
     * Null when the container is empty or holds some other fragment type.
     */
    private val currentArticle: ArticuloBase?
        get() {
            var articulo: ArticuloBase? = null
            val detailFragment =
                supportFragmentManager.findFragmentById(R.id.detail_container)
            if (detailFragment is PagerDetailFragment) {
                articulo = detailFragment.getCurrentArticle()
            } else if (detailFragment is DetailFragment) {
                articulo = detailFragment.articulo
            }
            return articulo
        }

    /**
     * Alpha works as the enabled flag. The font, day/night, listen and comments click handlers
     * only act when alpha is exactly 1.0, so 0.33 blocks them as well as dimming them.
     */
    private fun enableButtonsActionBar(statusOpen: Boolean) {
        val value = if (statusOpen) 1.0f else 0.33f
        findViewById<View>(R.id.font_size).alpha = value
        findViewById<View>(R.id.day_night).alpha = value
        findViewById<View>(R.id.escuchar_nota).alpha = value
        findViewById<View>(R.id.show_comments).alpha = value
        if (statusOpen) shareFAB.show() else shareFAB.hide()
    }

    /**
     * If setupAudioManager has not run yet, audioManager is null and the request is skipped.
     */
    private fun requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager?.requestAudioFocus(audioFocusRequest!!)
            }
        } else {
            audioManager?.requestAudioFocus(requestChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
        }
    }

    private fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest != null) {
                audioManager?.abandonAudioFocusRequest(audioFocusRequest!!)
            }
        } else {
            audioManager?.abandonAudioFocus(requestChangeListener)
        }
    }

    /**
     * Used only by the pre-O requestAudioFocus and abandonAudioFocus calls.
     */
    private var requestChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange -> onFocusChanged(focusChange) }


    /**
     * Permanent loss pauses playback. Transient losses only lower the volume to 0.3, and the next
     * GAIN brings it back to 1.0 and resumes playback.
     */
    private fun onFocusChanged(focusChange: Int) {
        when (focusChange) {
            //Audio focus gained
            AudioManager.AUDIOFOCUS_GAIN -> {
                audioPlayer.setVolume(1.0f)
                Log.d(TAG, "AUDIOFOCUS_GAIN")
                resumeAudio()
            }
            // Lost focus for an unbounded amount of time: pause playback
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(TAG, "AUDIOFOCUS_LOSS")
                pauseAudio()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                audioPlayer.setVolume(0.3f)
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                audioPlayer.setVolume(0.3f)
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            }
        }
    }

    /**
     * Runs last in onCreate. The O+ request asks for full gain for media usage with speech
     * content.
     */
    private fun setupAudioManager() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val builder = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            val attr = AudioAttributes.Builder()
            attr.setUsage(AudioAttributes.USAGE_MEDIA)
            attr.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            builder.setAudioAttributes(attr.build())
            builder.setOnAudioFocusChangeListener { focusChange -> onFocusChanged(focusChange) }
            audioFocusRequest = builder.build()
        }
    }

    override fun onCredentialsUpdated() {
        super.onCredentialsUpdated()
        viewModel.onCredentialsUpdated()
    }

    /**
     * The order matters. The view model must exist before restoreData reads it. restoreData must
     * set tipoArticulo and the FAB flags before setupShareFAB. The player must be created before
     * the pre-draw listener can replay audio.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_detail)
        initViewModel()
        val context = baseContext
        restoreData(savedInstanceState, context)

        if (savedInstanceState == null) {
            // On first creation the share menu is closed with close(false) after 2 seconds, if the
            // FAB exists by then.
            CoroutineScope(Dispatchers.Main).launch {
                delay(2000L)
                if (this@DetailActivity::shareFAB.isInitialized) shareFAB.close(false)
            }
        }

        maxDepthLevel =
            Utilities.coarseInt(
                Utils.getDataManager(this).getConfig(Config.VAL_DETAIL_MAX_DEPTH_LEVEL), 1)

        // Speeds are separated by "|". For example, "0.75|1|1.5" becomes [0.75, 1.0, 1.5]. A part
        // that is not a number makes toFloat throw, and a blank or missing value keeps the view
        // model's own speeds.
        Utils.getDataManager(this).getConfig(Config.VELOCIDADES_REPRODUCCION)?.let { rawSpeeds ->
            if (rawSpeeds.isNotBlank()) {
                val speeds = rawSpeeds
                    .split("|")
                    .map { it.toFloat() }
                    .toTypedArray()
                viewModel.speeds = speeds
            }
        }

        toolbar = findViewById(R.id.detail_toolbar)
        appBarDetail = findViewById(R.id.detail_appbar)
        setSupportActionBar(toolbar)
        title = ""

        setupShareFAB()

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<View>(R.id.font_size).setOnClickListener { v ->
            if (v.alpha == 1.0f) {
                val fontSizeDialog = FontSizeDialog()
                fontSizeDialog.setOnFontChangeListener(ofcListener)
                fontSizeDialog.show(supportFragmentManager, FontSizeDialog.TAG)
            }
        }

        // Flips the saved night-mode preference and applies it. circleReveal plays the reveal on
        // the next layout of main_content.
        findViewById<View>(R.id.day_night).setOnClickListener { v ->
            if (v.alpha == 1.0f) {
                counter = 1
                circleReveal(findViewById(R.id.main_content))
                val newDayNight = !Prefs.getNightMode(this)
                Prefs.setNightMode(this, newDayNight)
                AppCompatDelegate.setDefaultNightMode(if (newDayNight) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            }
        }

        findViewById<AppBarLayout>(R.id.detail_appbar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, offset ->
            val thisVisibility = offset == 0
            val listener = menuListener
            if (listener != null && lastVisibility != thisVisibility) {
                lastVisibility = thisVisibility
                listener.onMenuVisibilityChanged(thisVisibility)
            }
        })

        escucharNota = findViewById(R.id.escuchar_nota)
        escucharNota.visibility = if (idSeccion == -1) View.GONE else View.VISIBLE

        showComments = findViewById(R.id.show_comments)
        // totalComentarios is still 0 here, so the button starts hidden until changeIconStatus
        // sets a count.
        showComments.visibility = if (totalComentarios == 0) View.GONE else View.VISIBLE
        showComments.setOnClickListener {
            if (it.alpha == 1.0f)
                ComentariosFragment.tryShow(currentArticle!!, this, supportFragmentManager)
        }

        setupCommentsCountBadge()

        createExoPlayer()

        seekbarContainer = findViewById(R.id.seekbar_container)
        // The listener removes itself so it runs once. It rebuilds the bar and replays saved
        // audio; the player's READY handling then applies the saved position and pause.
        seekbarContainer.viewTreeObserver.addOnPreDrawListener(object: ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                seekbarContainer.viewTreeObserver.removeOnPreDrawListener(this)

                setupAudioSeekbar() // NOT in onCreate. seekbarContainer.measuredHeight is "0"
                if (audiobarVisible) showAudioControls(true)
                if (!Utilities.isNullorEmpty(audiobarPath)) playAudio(audiobarPath)

                // FAB initialized
                if (shareFABTranslation != 0f) shareFAB.translationY = shareFABTranslation
                return true
            }
        })

        lstArticulos?.let {
            if (counter == 0 && it.isNotEmpty()) {
                // Clamps a stale page. For example, currentPage 5 with 3 items gives index 2. An
                // empty list is skipped before this point.
                var index = if (currentPage < it.size) currentPage else it.size - 1
                if (index >= 0) {
                    changeIconStatus(it[index])
                    counter++
                }
            }
        }

        // Buttons start enabled only when CierreApp reports navigation status 1.
        enableButtonsActionBar(CierreApp.getStatusNav(this) == 1)

        viewModelEnabledViewPagerObserver()

        setupAudioManager()
    }

    /**
     * prepare() runs with no media item. playAudio sets the item later, and the listener reacts to
     * READY from then on.
     */
    private fun createExoPlayer() {
        audioPlayer = ExoPlayer.Builder(this).build()
        audioPlayer.prepare()
        audioPlayer.addListener(exoPlayerListener)
    }

    /**
     * Waits for the next layout of rootView, runs once, and reveals from the center out to the
     * corner. A 1080x1920 view gives cx 540, cy 960 and a radius of about 1101.
     */
    fun circleReveal(rootView: View) {
        rootView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View, left: Int, top: Int, right: Int, bottom: Int,
                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
            ) {
                v.removeOnLayoutChangeListener(this)
                // Reveal the view from its center
                val cx = v.width / 2
                val cy = v.height / 2
                val finalRadius = Math.hypot(cx.toDouble(), cy.toDouble()).toFloat()
                ViewAnimationUtils.createCircularReveal(v, cx, cy, 0f, finalRadius).start()
            }
        })
    }

    /**
     * Runs instead of recreation for the configurations this activity handles itself. It resets
     * the toolbar height for the new resources, rebuilds the FAB for the new orientation while
     * keeping its state, and reloads any pager adapter. configChanged makes the next page-change
     * event be ignored.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        Log.d("onConfigurationChanged", "***")

        configChanged = true

        val params = toolbar.layoutParams as AppBarLayout.LayoutParams
        val actionbar = applicationContext.resources.getDimension(R.dimen.actionbar_size)
        params.height = actionbar.toInt()

        efabVisible = shareFAB.isVisible
        efabOpen = shareFAB.isOpen

        setupShareFAB()

        val dfrag = supportFragmentManager.findFragmentById(R.id.detail_container)
        if (dfrag is PagerDetailFragment) {
            dfrag.reloadAdapter()
        }
    }

    /**
     * Any existing FAB is removed but its translationY is kept, for example the lift added while
     * the audio bar is open. Margins are 8 and 5 scaled by screen density: at density 2.75 they
     * are 22 and 13 px.
     */
    private fun setupShareFAB() {
        val main_content = findViewById<CoordinatorLayout>(R.id.main_content)

        // Keeps the translation of the previous FAB
        var transValue = 0f
        if (this::shareFAB.isInitialized) {
            transValue = shareFAB.translationY
            main_content.removeView(shareFAB)
        }

        shareFAB = ExpandingFAB(this, null)
        main_content.addView(shareFAB)

        val veces = Screen.getDensidad(this)
        val params = shareFAB.layoutParams as CoordinatorLayout.LayoutParams
        params.gravity = Gravity.BOTTOM or Gravity.RIGHT
        params.setMargins(0, 0, (8 * veces).toInt(), (5 * veces).toInt())

        val activity = this
        // Does nothing when no article is shown. Otherwise it runs the chosen item on the current
        // article and closes the menu.
        shareFAB.setActionListener { itemId ->
            val art = currentArticle
            if (art != null) {
                Action.perform(itemId, activity, art)
                shareFAB.close(false)
            }
        }

        // Create and add the menu
        var menuResource = intArrayOf(6, 4, 3, 2, 1, 7)

        var direction = ExpandingFAB.DIR_UP

        // copyOfRange(0, 2) keeps the first two entries and copyOfRange(0, 5) keeps the first
        // five. Offline, the list is replaced by a single entry.
        if (tipoArticulo == tipo_art_busquedaei) { // Busqueda
            menuResource = menuResource.copyOfRange(0, 2)
        } else if (tipoArticulo == tipo_art_favorito) { // Favoritos
            menuResource = menuResource.copyOfRange(0, 5)
        }

        if (!Connectivity.isOnline(this)) { // Modo offline
            menuResource = intArrayOf(7)
        }

        // Portrait opens the actions upward, landscape to the left.
        if (!Screen.isPortrait(this)) { // Paisaje
            direction = ExpandingFAB.DIR_LEFT
        }

        shareFAB.setup(menuResource, direction, efabVisible, efabOpen)
        if (transValue != 0f) shareFAB.translationY = transValue
    }

    /**
     * Uses the seekbar's measured height, which is only known after layout, as the distance the
     * bar and FAB slide. Most controls here go through escucharNota.callOnClick, so the listen
     * button's handler is the one place that opens and closes the bar.
     */
    private fun setupAudioSeekbar() {
        val height = seekbarContainer.findViewById<View>(R.id.audio_seekbar).measuredHeight

        // Returns true for every touch, so the seekbar area takes all its touch events. A release
        // below the press point counts as a swipe down and closes the bar.
        seekbarContainer.findViewById<View>(R.id.audio_seekbar).setOnTouchListener(object : View.OnTouchListener {
            private var downYValue = 0f
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        downYValue = event.y
                    }
                    // Detect swipe down on seekbar
                    MotionEvent.ACTION_UP -> if (event.y > downYValue) escucharNota.callOnClick()
                }
                return true
            }
        })

        val cancelAudio = View.OnClickListener { escucharNota.callOnClick() }
        val close = seekbarContainer.findViewById<ImageView>(R.id.Detail_img_audioclose)
        close.setOnClickListener(cancelAudio)
        (close.parent as ViewGroup).setOnClickListener(cancelAudio)

        audioTitle = seekbarContainer.findViewById(R.id.audio_title)
        audioStart = seekbarContainer.findViewById(R.id.audio_start)
        audioEnd = seekbarContainer.findViewById(R.id.audio_end)
        audioProgress = seekbarContainer.findViewById(R.id.audio_progress)
        playButton = seekbarContainer.findViewById(R.id.btn_play)
        playSpeedButton = seekbarContainer.findViewById(R.id.play_speed_btn)

        // Gone when animation ends
        seekbarContainer.animate().setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                if (!seekbarVisible) showAudioControls(false)
            }
        })

        // Forzar el efecto del marquee
        val currentArticle = this.currentArticle
        if (currentArticle != null) audioTitle.text = currentArticle.titulo
        audioTitle.isSelected = true
        audioProgress.isEnabled = false
        audioEnd.visibility = View.INVISIBLE

        // Opening places the bar one height below its spot and slides it up, lifts a visible FAB
        // by the same amount, then resumes paused audio or downloads new audio. Closing reverses
        // the slides and stops playback.
        escucharNota.setOnClickListener { v ->
            if (v.alpha == 1.0f) {
                if (seekbarContainer.visibility != View.VISIBLE) {
                    seekbarVisible = true
                    showAudioControls(true)

                    seekbarContainer.translationY = height.toFloat()
                    seekbarContainer.animate().translationYBy((-1 * height).toFloat())

                    if (shareFAB.visibility == View.VISIBLE)
                        shareFAB.animate().translationYBy((-1 * height).toFloat())

                    if (isPause) resumeAudio()
                    else downloadAudio()

                    continuePlaying = true
                } else {
                    seekbarVisible = false
                    seekbarContainer.animate().translationYBy(height.toFloat())

                    if (shareFAB.visibility == View.VISIBLE)
                        shareFAB.animate().translationYBy(height.toFloat())

                    if (isPlaying) stopAudio()

                    continuePlaying = false
                }
            } else {
                Log.w(TAG, "Audio available only when open")
            }
        }

        // Playing and not paused: pause. Paused: resume. Otherwise the audio is downloaded and
        // played from the start.
        playButton.setOnClickListener {
            if (isPlaying && !isPause) pauseAudio()
            else if (isPause) resumeAudio()
            else downloadAudio()
        }

        setupPlaySpeedUi()
    }

    /**
     * A tap cycles speeds in the view model. The observer updates the label and the player's
     * speed. Menu item ids are indexes into viewModel.speeds, so with [0.75, 1, 1.5] picking the
     * last item calls setPlaySpeed(2).
     */
    private fun setupPlaySpeedUi() {
        playSpeedButton.setOnClickListener {
            viewModel.nextPlaySpeed()
        }

        viewModel.playSpeed.observe(this) {
            playSpeedButton.text = getString(R.string.btn_play_speed, it)
            audioPlayer.setPlaybackSpeed(it)
        }

        val playSpeedMenu = PopupMenu(this, playSpeedButton)

        viewModel.speeds.forEachIndexed { i: Int, f: Float ->
            val title = getString(R.string.btn_play_speed, f)
            playSpeedMenu.menu.add(Menu.NONE, i, i, title)
        }

        // Lets a drag that starts on the button open the popup menu.
        playSpeedButton.setOnTouchListener(playSpeedMenu.dragToOpenListener)
        playSpeedMenu.setOnMenuItemClickListener {
            viewModel.setPlaySpeed(it.itemId)
            true
        }
    }

    /**
     * Copies the article's metadata into a new ArticuloAudio. mp3Url is only copied for Articulo,
     * ArticuloRel and ArticuloOpinion; any other type keeps the new object's default. Before the
     * bar exists only the object is built. After that, the title is reset, and if audio is playing
     * or the bar is open the new article's audio is downloaded at once.
     */
    fun setupAudioPlaylist(articulo: ArticuloBase) {
        audio = ArticuloAudio()
        audio!!.titulo = articulo.titulo
        audio!!.tipo = articulo.tipo
        audio!!.tipowss = articulo.tipowss
        audio!!.fechaPub = articulo.fechaPub
        audio!!.categoria = articulo.categoria
        audio!!.resumen = articulo.resumen
        audio!!.infostatsFechapub = articulo.infostatsFechapub
        audio!!.infostatsIdfp = articulo.infostatsIdfp
        audio!!.id = articulo.id
        audio!!.idProducto = articulo.idProducto
        audio!!.urlCanonica = articulo.urlCanonica
        audio!!.cxSiteIndex = articulo.cxSiteIndex
        audio!!.imagenUrl = articulo.getImagenUrl()

        when (articulo) {
            is Articulo -> {
                audio!!.mp3Url = articulo.mp3Url
            }
            is ArticuloRel -> {
                audio!!.mp3Url = articulo.mp3Url
            }
            is ArticuloOpinion -> {
                audio!!.mp3Url = articulo.mp3Url
            }
            else -> {
                Log.e(TAG, "setupAudioPlaylist() Tipo:${articulo.tipo}, desconocido para configurar mp3Url.")
            }
        }

        // Se reinicia el titulo en la barra de audio
        if (this::audioTitle.isInitialized) {
            audioTitle.text = articulo.titulo
            audioTitle.isSelected = true

            if (isPlaying || continuePlaying) {
                downloadAudio()
            }
        } else {
            Log.w(TAG, "setupAudioPlaylist() audioTitle WAS NOT Initialized.")
        }
    }

    /**
     * Every download is written to the same temp file, so each new article's audio overwrites the
     * one before it. On success the path is stored so onSaveInstanceState can replay it. Nothing
     * happens without an audio or an MP3 URL.
     */
    private fun downloadAudio() {
        if (audio == null) return
        val externalTempFile = AppStorage.getExternalStoragePath(this) + "mediaplayertmp.dat"
        if (audio!!.mp3Url != null) {
            DownloadAudio(audio!!.mp3Url!!, externalTempFile, object : DownloadListener {
                override fun onXMLReady(success: Boolean) {
                    if (success) {
                        audiobarPath = externalTempFile
                        playAudio(externalTempFile)
                    } else {
                        Utilities.showCustomToast(
                            resources.getString(R.string.msg_audio_fail),
                            Utils.LENGTH_LONG,
                            Utils.TOAST_CENTER,
                            this@DetailActivity
                        )
                    }
                }

                // This DownloadListener callback has no work here.
                override fun onImagesReady() {}
            }).start()
        }
    }

    /**
     * Sets the item on a prepared player. Playback then starts from the listener's STATE_READY
     * branch, not from this method. A missing player, a finishing activity or a null path shows
     * the failure toast.
     */
    private fun playAudio(mediaPath: String?) {
        if (this::audioPlayer.isInitialized && !isFinishing && mediaPath != null) {
            audioPlayer.prepare()
            audioPlayer.setMediaItem(MediaItem.fromUri(mediaPath))
            audioTitle.isSelected = true
        } else {
            Utilities.showCustomToast(
                resources.getString(R.string.msg_audio_fail),
                Utils.LENGTH_LONG,
                Utils.TOAST_CENTER,
                this
            )
        }
    }

    /**
     * Each call installs a new seekbar listener and starts a 100 ms poll. isPlaying is set below
     * before the first poll runs, so the loop keeps posting itself until the position reaches the
     * duration, which pauses the player.
     */
    private fun resumeAudio() {
        audioPlayer.play()
        playButton.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_pause_circle_outline,
                null
            )
        )
        audioProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, b: Boolean) {
                if (isPlaying) {
                    // Progress is in milliseconds. For example, 75500 gives 75 seconds, which is
                    // shown as "1:15".
                    val total = progress / 1000
                    val min = total / 60
                    val sec = total % 60
                    audioStart.text = String.format(Utils.LOCALE_MX, "%d:%02d", min, sec)
                }
            }

            // Dragging pauses playback. Releasing seeks to the new spot and resumes, but only if
            // the player is paused at that point.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if(isPlaying) pauseAudio()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (isPause) {
                    audioPlayer.seekTo(audioProgress.progress.toLong())
                    resumeAudio()
                }
            }
        })
        audioProgress.postDelayed(object : Runnable {
            override fun run() {
                val currentPosition = audioPlayer.currentPosition
                val totalDuration = audioPlayer.duration
                audioProgress.progress = currentPosition.toInt()
                if (isPlaying) {
                    if (currentPosition >= totalDuration) pauseAudio()
                    else audioProgress.postDelayed(this, 100)
                }
            }
        }, 100)
        isPlaying = true
        isPause = false
    }

    /**
     * Only sets isPause. isPlaying stays true, which is how playButton and the listen button tell
     * pause apart from stop.
     */
    private fun pauseAudio() {
        audioPlayer.pause()
        playButton.setImageDrawable(
            VectorDrawableCompat.create(
                resources,
                R.drawable.ic_play_circle,
                null
            )
        )
        isPause = true
    }

    /**
     * The views are reset only once the bar has been set up. The flags and audiobarPath are always
     * cleared, so saved state will not replay a stopped track.
     */
    private fun stopAudio() {
        if (this::playButton.isInitialized) {
            audioPlayer.stop()
            playButton.setImageDrawable(VectorDrawableCompat.create(resources, R.drawable.ic_play_circle, null ))
            audioStart.text = "0:00"
            audioEnd.visibility = View.INVISIBLE
            audioProgress.setOnSeekBarChangeListener(null)
            audioProgress.progress = 0
            audioProgress.isEnabled = false
        }
        audiobarPath = null
        isPlaying = false
        isPause = false
    }

    override fun onStart() {
        super.onStart()
        // Revisar si la actividad se recreo tras un ConfigurationChanged
        // y aun existe el dialogo para reasignarle el listener
        val fragment = supportFragmentManager.findFragmentByTag(FontSizeDialog.TAG) as? FontSizeDialog
        if (fragment != null) {
            fragment.setOnFontChangeListener(ofcListener)
        }
    }

    /**
     * Positions are saved as milliseconds in an int, which restoreData reads back as
     * audiobarCurrent. The bar's visibility is saved as what is on screen, not the seekbarVisible
     * flag.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Save data to Bundle

        if (this::shareFAB.isInitialized) {
            outState.putBoolean(KEY_EFAB_OPEN, shareFAB.isOpen)
            outState.putBoolean(KEY_EFAB_VISIBLE, shareFAB.isVisible)
        }

        outState.putInt(TOTAL_COMENTARIOS, totalComentarios)
        outState.putInt(KEY_CURRENT_PAGE, currentPage)
        outState.putBoolean(KEY_ALREADY_LOADED, mAlreadyLoaded)
        outState.putBoolean(KEY_AUDIOBAR_VISIBLE, seekbarContainer.visibility == View.VISIBLE)
        outState.putBoolean(KEY_AUDIOBAR_PAUSED, isPause)
        outState.putInt(KEY_AUDIOBAR_CURRENT, audioPlayer.currentPosition.toInt())
        outState.putString(KEY_AUDIOBAR_PATH, audiobarPath)
        // Store translation values for restore
        outState.putFloat(KEY_SHAREFAB_TRANSLATION, shareFAB.translationY)
        outState.putInt(KEY_CURRENT_DEPTH_LEVEL, currentDepthLevel)
        super.onSaveInstanceState(outState)
    }

    /**
     * Stops audio when the activity leaves the screen while the device is interactive, or when
     * PowerManager is unavailable. When the stop comes from the screen turning off, playback
     * continues.
     */
    override fun onStop() {
        super.onStop()

        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager?
        if (pm == null || pm.isInteractive) {
            stopAudio()
        }
    }

    /**
     * Icons are refreshed from the fragment's currentArticle, while audio is rebuilt from the
     * passed articulo. For ArticuloPersonalize the wrapped article, if any, supplies the audio.
     * Any other type closes an open bar and stops playback.
     */
    fun onPageChanged(articulo: ArticuloBase, position: Int) {
        // Es para que no se ejecute el refresco del fragmento al cambiar configuracion (configChanged = true;)
        if (configChanged) {
            configChanged = false
            return
        }

        changeIconStatus(currentArticle)

        // Almacenar la pagina actual
        currentPage = position
        viewModel.currentPage = position

        // setupAudio
        when (articulo) {
            is Articulo -> {
                setupAudioPlaylist(articulo)
            }
            is ArticuloOpinion -> {
                setupAudioPlaylist(articulo)
            }
            is ArticuloRel -> {
                setupAudioPlaylist(articulo)
            }
            is ArticuloPersonalize -> {
                articulo.articulo?.let { setupAudioPlaylist(it) }
            }
            else -> {
                // callOnClick goes through the listen button's handler, which only acts while that
                // button's alpha is 1.0.
                if (seekbarContainer.visibility == View.VISIBLE) escucharNota.callOnClick()
                if (this::audioTitle.isInitialized) stopAudio()
            }
        }
    }

    /**
     * Counts above 99 are shown by BadgeDrawable as "99+". Attaching waits for the first global
     * layout, because the badge is placed relative to the button's laid-out bounds.
     */
    private fun setupCommentsCountBadge(){

        val drawable = BadgeDrawable.create(this)
        drawable.maxNumber = 99
        drawable.badgeGravity = BadgeDrawable.TOP_END
        drawable.isVisible = false
        drawable.clearNumber()
        drawable.backgroundColor = ResourcesCompat.getColor(resources, R.color.colorPrimary, null)

        this.commentsBadgeDrawable = drawable

        showComments.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                BadgeUtils.attachBadgeDrawable(commentsBadgeDrawable!!, showComments)
                showComments.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    /**
     * Runs on the UI thread. audioEnabledByText is null with no article, and only false hides the
     * listen button. The comment count is parsed leniently: "12" gives 12, while null or "abc"
     * gives 0.
     */
    private fun changeIconStatus(articulo: ArticuloBase?) {
        runOnUiThread {
            val context = this
            val audioEnabledByText: Boolean? = if (articulo != null) {
                Utils.getDataManager(context).getConfig(Config.VAL_ENABLE_AUDIO_CHARS)
                    .let { enableAudioChars -> Utils.enableAudioByTextLength(articulo, Utilities.coarseInt(enableAudioChars, 0)) }
            } else null

            val commentsCount = articulo?.totalComentarios?.toIntOrNull() ?: 0

            if (commentsCount > 0) {
                if (commentsBadgeHidden) BadgeUtils.attachBadgeDrawable(
                    commentsBadgeDrawable!!,
                    showComments
                );
                commentsBadgeDrawable?.number = commentsCount
                commentsBadgeDrawable?.isVisible = true
            } else {
                commentsBadgeHidden = true;
                BadgeUtils.detachBadgeDrawable(commentsBadgeDrawable!!, showComments);
            }

            // The comments button is dimmed, and so blocked, unless the article reports open for
            // this context.
            val statusOpen = articulo?.isOpen(context) == true
            showComments.alpha = if (statusOpen) 1.0f else 0.33f

            // Each type decides button visibility. The listen button needs an MP3 URL, a section
            // other than -1 and no false from the text-length check. ArticuloRel never shows
            // comments. ArticuloPersonalize takes its count from the wrapper and its MP3 URL from
            // the wrapped Articulo.
            when (articulo) {
                is Articulo -> {
                    totalComentarios =  Utilities.coarseInt(articulo.totalComentarios, 0)
                    escucharNota.visibility =
                        if (Utilities.isNullorEmpty(articulo.mp3Url) || idSeccion == -1 || audioEnabledByText == false) View.GONE else View.VISIBLE
                    showComments.visibility =
                        if (totalComentarios == 0) View.GONE else View.VISIBLE
                }
                is ArticuloOpinion -> {
                    totalComentarios = Utilities.coarseInt(articulo.totalComentarios, 0)
                    showComments.visibility =
                        if (totalComentarios == 0) View.GONE else View.VISIBLE
                    escucharNota.visibility =
                        if (Utilities.isNullorEmpty(articulo.mp3Url) || idSeccion == -1 || audioEnabledByText == false) View.GONE else View.VISIBLE
                }
                is ArticuloRel -> {
                    showComments.visibility = View.GONE
                    escucharNota.visibility =
                        if (Utilities.isNullorEmpty(articulo.mp3Url) || idSeccion == -1 || audioEnabledByText == false) View.GONE else View.VISIBLE
                }
                is ArticuloPersonalize -> {
                    val detalle = articulo.articulo
                    if (detalle is Articulo) {
                        totalComentarios = Utilities.coarseInt(articulo.totalComentarios, 0)
                        escucharNota.visibility =
                            if (Utilities.isNullorEmpty(detalle.mp3Url) || idSeccion == -1 || audioEnabledByText == false) View.GONE else View.VISIBLE
                        showComments.visibility =
                            if (totalComentarios == 0) View.GONE else View.VISIBLE
                    } else {
                        escucharNota.visibility = View.GONE
                        showComments.visibility = View.GONE
                    }
                }
                else -> {
                    escucharNota.visibility = View.GONE
                    showComments.visibility = View.GONE
                }
            }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Hides any open keyboard after the back navigation is handled.
        Utils.hideKeyboard(this)
    }

    /**
     * Passes the class's simple name, the same caller name that open() and onDestroy use with
     * ExtrasHandler.
     */
    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior
            .build(2)
            .enableFragmentNotifications(javaClass.simpleName)
    }

    /**
     * Reacts only when contentId equals the current article's id as text, for example id 123 and
     * "123". Buttons are enabled only if the content is open and navigation status is 1; pager
     * swiping follows the open flag alone.
     */
    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        val article = currentArticle
        if (article != null && contentId != null && article.id.toString() == contentId) {
            enableButtonsActionBar(statusOpen && (CierreApp.getStatusNav(this) == 1))
            viewModelOnPageChanged.setEnabledViewPager(statusOpen)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.i(TAG, "DetailActivity::onActivityResult()")
        // Share's result only decides the log line. FBHelper and the superclass get the result in
        // every case.
        if (Share.onActivityResult(requestCode, resultCode, data)) {
            Log.i(TAG, "Share::onActivityResult()")
        }
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Both observers are tied to this activity's lifecycle. Page events go to onPageChanged and
     * button updates go to changeIconStatus.
     */
    fun viewModelEnabledViewPagerObserver() {
        viewModelOnPageChanged.onPageChanged().observe(this) {
            onPageChanged(it.articuloBase, it.index)
        }

        viewModelOnPageChanged.onUpdateButtons().observe(this){
            changeIconStatus(it)
        }
    }

    /**
     * Clears cache entries saved under this caller name. open() saves them under TAG, which
     * matches the class simple name. Then gives up audio focus and releases the audio player.
     */
    override fun onDestroy() {
        super.onDestroy()
        val caller = javaClass.simpleName
        ExtrasHandler.clear(caller)
        abandonFocus()
        if (this::audioPlayer.isInitialized) audioPlayer.release()
    }

    companion object {

        const val TAG = "DetailActivity"
        /**
         * Bundle key for the ExtrasHandler key under which open() stores the article.
         */
        private const val KEY_ARTICLE_CACHE_KEY = "articleKey"

        private const val KEY_ARTICLE_ID = "articleId"
        private const val KEY_ARTICLE = "article"

        private const val KEY_TIPOART = "tipoArticulo"

        private const val KEY_ID_SECCION = "idSeccion"

        private const val KEY_URL_ARTICLE = "urlArticle"

        private const val KEY_CURRENT_PAGE = "keyCurrentPage"
        private const val KEY_TRIAL_CONTENT_ID = "trialContentId"
        private const val KEY_EFAB_OPEN = "efabOpen"
        private const val KEY_EFAB_VISIBLE = "efabVisible"
        private const val KEY_ALREADY_LOADED = "alreadyLoaded"
        private const val KEY_AUDIOBAR_VISIBLE = "audiobarVisible"
        private const val KEY_AUDIOBAR_PAUSED = "audiobarPaused"
        private const val KEY_AUDIOBAR_CURRENT = "audiobarCurrent"
        private const val KEY_AUDIOBAR_PATH = "audiobarPath"
        private const val KEY_SHAREFAB_TRANSLATION = "shareFABTranslation"
        private const val KEY_CURRENT_DEPTH_LEVEL = "currentDepthLevel"
        /**
         * Values of tipoArticulo that shorten the share menu in setupShareFAB.
         */
        private const val tipo_art_favorito: Byte = 1
        private const val tipo_art_busquedaei: Byte = 2

        /**
         * Hands the list from open() to initViewModel outside the bundle. A second open() before
         * that activity's initViewModel runs replaces it.
         */
        private var listData: List<ArticuloBase>? = null
        private const val TOTAL_COMENTARIOS = "totalComentarios"

        private fun setListData(lstNotas: List<ArticuloBase>) {
            listData = lstNotas
        }

        /**
         * The start page is the first item whose title equals a's title; no match gives 0. With
         * titles [A, B, C] and a titled B, the pager opens at 1. FLAG_ACTIVITY_NEW_TASK allows ctx
         * to be a non-activity context.
         */
        fun open(
            lstNotas: List<ArticuloBase>, a: ArticuloBase?, ctx: Context,
            idSeccion: Int, tipoArticulo: Byte, requestTrial: Boolean
        ) {
            // Applies the saved night mode before the activity starts, so it opens in the matching
            // theme.
            AppCompatDelegate.setDefaultNightMode(if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)

            var currentPage = 0
            for (i in lstNotas.indices) {
                if (lstNotas[i].titulo == a?.titulo) {
                    currentPage = i
                    break
                }
            }
            val intent = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_CURRENT_PAGE, currentPage)
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            bundle.putByte(KEY_TIPOART, tipoArticulo)
            if (requestTrial && a != null) {
                bundle.putString(KEY_TRIAL_CONTENT_ID, a.id.toString())
            } else {
                bundle.putString(KEY_TRIAL_CONTENT_ID, null)
            }
            setListData(lstNotas)
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }

        /**
         * The article is stored in ExtrasHandler under TAG, and its id goes in the bundle, so
         * initViewModel can reload it from the data manager if the cache entry is gone.
         */
        fun open(a: ArticuloBase?, idSeccion: Int, ctx: Context) {
            AppCompatDelegate.setDefaultNightMode(if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            val intent = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            if (a != null) bundle.putInt(KEY_ARTICLE_ID, a.id)
            bundle.putString(KEY_ARTICLE_CACHE_KEY, ExtrasHandler.save<Serializable?>(a, TAG))
            intent.putExtras(bundle)
            ctx.startActivity(intent)
        }

        fun open(a: ArticuloBase?, idSeccion: Int, ctx: Context, intentFlags: Int) {
            AppCompatDelegate.setDefaultNightMode(if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            val intent = Intent(ctx, DetailActivity::class.java)
            val bundle = Bundle()
            bundle.putInt(KEY_ID_SECCION, idSeccion)
            if (a != null) bundle.putInt(KEY_ARTICLE_ID, a.id)
            bundle.putString(KEY_ARTICLE_CACHE_KEY, ExtrasHandler.save<Serializable?>(a, TAG))
            intent.putExtras(bundle)
            // Assigning flags replaces every flag on the intent with intentFlags.
            intent.flags = intentFlags
            ctx.startActivity(intent)
        }

        /**
         * Only the section and the URL are sent, so restoreData takes the openArticle path.
         */
        fun open(urlArticle: String?, idSeccion: Int, saveArt: Boolean, ctx: Context) {
            AppCompatDelegate.setDefaultNightMode(if (Prefs.getNightMode(ctx)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            val intent = Intent(ctx, DetailActivity::class.java)
            intent.putExtra(KEY_ID_SECCION, idSeccion)
            intent.putExtra(KEY_URL_ARTICLE, urlArticle)
            ctx.startActivity(intent)
        }
    }
}
