/*
 * Plays one video at a time in a shared player slot, using either a Media3 ExoPlayer for direct
 * mp4 URLs or an embedded YouTube iframe player. Each backend releases the other before it starts,
 * so playerContainer holds only one player view. The view model's currentVideo drives playback:
 * its observer puts a progress overlay on the slot and hands the video to loadVideoInBackground on
 * the IO dispatcher. Discover recommendations and a newsletter sign-up share the screen through a
 * guideline and orientation-specific layouts, and onConfigurationChanged swaps constraints instead
 * of re-inflating. isFullscreen ties together the back callback, both fullscreen buttons and the
 * YouTube ENDED state, while audio focus follows ExoPlayer's playing state.
 */
package com.tallevel.grdroid.media

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Xml
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.res.ResourcesCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.coroutineScope
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.R
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.objects.MediaConfigs
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.utilerias.Utilities
import com.pierfrancescosoffritti.androidyoutubeplayer.core.customui.DefaultPlayerUiController
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.VPAIDMode
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.Locale
import kotlin.jvm.JvmStatic

/**
 * Subclasses supply configuration, the iframe origin, sharing, ad tag lookup and WebView setup.
 * mediaConfigs is read once in onCreate, before the layout is set.
 */
abstract class BaseMediaActivity : AppCompatActivity() {
    private val jobs: MutableList<Job> = mutableListOf()
    /**
     * One listener instance is attached to every ExoPlayer that buildLocalPlayer creates. Any
     * playback error ends the activity, and audio focus is held only while the player reports that
     * it is actually playing.
     */
    private val exoPlayerListener =
        object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                Log.e(TAG, "Error playing mp4: ${error.message}")
                finishWithResourceNotAvailableMessage()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                super.onIsPlayingChanged(isPlaying)
                if (isPlaying) requestFocus() else abandonFocus()
            }
        }
    /**
     * Null until playOnExoPlayer first needs it, and null again after either release path.
     */
    private var exoPlayer: ExoPlayer? = null
    private var exoPlayerView: PlayerView? = null
    /**
     * Set as soon as playOnYoutube builds the view. youtubePlayer below is filled only when the
     * iframe reports ready, so it can be null while this is not.
     */
    private var youTubePlayerView: YouTubePlayerView? = null
    private var youtubeListener: YouTubePlayerListener? = null
    private var playerUiController: DefaultPlayerUiController? = null
    private var youtubePlayer: YouTubePlayer? = null
    private var rvDiscover: RecyclerView? = null
    private var discoverAdapter: DiscoverAdapter? = null
    /**
     * Shared by the back callback, the ExoPlayer fullscreen button, the custom YouTube fullscreen
     * button and the YouTube ENDED state. Each path flips it together with moving the view, so it
     * describes where the player view currently sits.
     */
    private var isFullscreen = false
    private var constraintLayoutBaseMedia: ConstraintLayout? = null
    /**
     * Assigned in onCreate. showDiscover moves it to 0.6 or 1 to give space to the discover list
     * or take it away.
     */
    private lateinit var guideline: Guideline
    private lateinit var btnShowDiscover: AppCompatImageView
    private var progressBarDiscover: ProgressBar? = null
    /**
     * Created in onCreate before setupObservers and before anything reads currentVideo.
     */
    internal lateinit var viewModel: MediaViewModel
    internal var configs: MediaConfigs? = null
    private var retryButton: Button? = null
    internal var networkErrorScreen: ConstraintLayout? = null
    internal lateinit var fullscreenContainer: FrameLayout
    internal lateinit var playerContainer: FrameLayout
    /**
     * Written by releaseResources just before the player is released on devices below API 24.
     */
    var playbackPosition = 0L
    var currentWindow = 0
    private lateinit var windowInsetsController: WindowInsetsControllerCompat
    /**
     * Reads the savedInstanceState field, which onCreate fills. Kotlin's lazy caches its first
     * result, so touching this before onCreate stores the bundle would fix the value at null for
     * the activity's lifetime.
     */
    private val videoFromSavedInstanceState by lazy {
        savedInstanceState?.getParcelable<Video>(KEY_VIDEO)
    }
    /**
     * Used by loadVideo and as the fallback in getCurrentVideo when the view model has no current
     * video yet.
     */
    private val videoFromIntent by lazy {
        intent.getParcelableExtra<Video>(KEY_VIDEO)
    }
    private var mediaItem: MediaItem? = null
    private var savedInstanceState: Bundle? = null
    private var audioManager: AudioManager? = null
    /**
     * Built only on API 26 and above. Older versions use requestChangeListener with the legacy
     * focus calls instead.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * In fullscreen, a back press returns the player to its normal slot and restores orientation
     * and system bars instead of leaving. The YouTube view is tried first because releaseExoPlayer
     * leaves exoPlayerView set, while releaseYoutubePlayer nulls youTubePlayerView. After a
     * fallback to mp4, the ExoPlayer view is therefore the one chosen.
     */
    private val onBackInvokedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isFullscreen) {
                    val viewToFullscreen = youTubePlayerView ?: exoPlayerView
                    viewToFullscreen?.let {
                        moveViewToFullscreen(it, false)
                    }
                    goPortrait()
                    showSystemUi()
                    isFullscreen = false
                } else {
                    finish()
                }
            }
        }

    /**
     * The field is nulled even when release is not available, so the next playOnExoPlayer builds a
     * fresh player. The old PlayerView stays in the container until something clears it.
     */
    private fun releaseExoPlayer() {
        if (exoPlayer?.isCommandAvailable(Player.COMMAND_RELEASE) == true) {
            exoPlayer?.release()
        }
        exoPlayer = null
    }

    /**
     * prepare() runs before any media item is set, and playOnExoPlayer supplies the item
     * afterwards. The new view replaces whatever playerContainer held, including progress
     * overlays.
     */
    private fun buildLocalPlayer() {
        val playerView = PlayerView(this)
        exoPlayer = ExoPlayer.Builder(this).build()
        playerView.player = exoPlayer
        playerView.useController = true
        exoPlayer?.prepare()
        // The callback receives the requested state. In fullscreen the bars are hidden and
        // landscape is forced. Leaving fullscreen hands orientation back to the user setting.
        playerView.setFullscreenButtonClickListener { fullscreen ->
            isFullscreen = fullscreen
            moveViewToFullscreen(playerView, fullscreen)
            if (fullscreen) {
                hideSystemUi()
                goLandscape()
            } else {
                showSystemUi()
                goPortrait()
            }
        }
        exoPlayer?.addListener(exoPlayerListener)
        playerContainer.removeAllViews()
        playerContainer.addView(playerView)
        exoPlayerView = playerView
    }

    /**
     * Releases any YouTube player first, then reuses the existing ExoPlayer if there is one.
     * setMediaItem replaces the current item, so a later call with a new URL switches videos on
     * the same player. This is also the fallback path that the YouTube onError handler uses.
     */
    fun playOnExoPlayer(
        mp4Url: String,
        adTagUrl: String?
    ) {
        releaseYoutubePlayer()
        if (exoPlayer == null) buildLocalPlayer()
        val mediaItemBuilder =
            MediaItem.Builder().setUri(mp4Url.toUri())
        Log.v(TAG, "Playing mp4: $mp4Url")
        exoPlayer?.setMediaItem(mediaItemBuilder.build())
        exoPlayer?.play()
        exoPlayer?.playWhenReady = true
    }

    /**
     * Does nothing unless a YouTube view exists. The listener is removed only if onReady had
     * already supplied youtubePlayer.
     */
    private fun releaseYoutubePlayer() {
        youTubePlayerView?.let {
            it.release()
            youtubeListener?.let { youtubePlayer?.removeListener(it) }
            youtubePlayer = null
            youTubePlayerView = null
            playerContainer.removeAllViews()
        }
    }

    /**
     * Tears down ExoPlayer and any previous YouTube view, then builds a fresh view. With
     * enableCustomUi, native iframe controls are turned off (controls 0) because the library's
     * DefaultPlayerUiController is installed in onReady. Related videos are limited with rel 0,
     * and autoplay is on. The listener captures mp4UrlFallback and adTagUrl for onError.
     */
    fun playOnYoutube(
        youtubeId: String,
        mp4UrlFallback: String?,
        adTagUrl: String?
    ) {
        releaseExoPlayer()
        Log.v(TAG, "Playing on youtube: $youtubeId")
        playerContainer.removeAllViews()
        youTubePlayerView?.release()
        val youtubePlayerView = YouTubePlayerView(this)
        youTubePlayerView = youtubePlayerView
        val options =
            IFramePlayerOptions
                .Builder()
                .origin(origin)
                .controls(if (enableCustomUi) 0 else 1)
                .rel(0)
                .autoplay(1)
                .build()
        val listener =
            object : AbstractYouTubePlayerListener() {
                override fun onStateChange(
                    youTubePlayer: YouTubePlayer,
                    state: PlayerConstants.PlayerState
                ) {
                    Log.d(TAG, "YoutubePlayer state: $state")
                    // When the video ends, the player is always taken out of fullscreen and the
                    // screen returns to the user's orientation with bars shown.
                    when (state) {
                        PlayerConstants.PlayerState.ENDED -> {
                            goPortrait()
                            showSystemUi()
                            moveViewToFullscreen(youtubePlayerView, false)
                            isFullscreen = false
                        }
                        // Reveals the custom controls, which onReady creates invisible and
                        // onAdStarted hides.
                        PlayerConstants.PlayerState.PLAYING -> {
                            playerUiController?.rootView?.visibility = View.VISIBLE
                        }
                        else -> {}
                    }
                }

                // Keeps the player so onStop can pause it and releaseYoutubePlayer can detach the
                // listener. The custom controller starts invisible and appears only once playback
                // reaches PLAYING.
                override fun onReady(youTubePlayer: YouTubePlayer) {
                    super.onReady(youTubePlayer)
                    this@BaseMediaActivity.youtubePlayer = youTubePlayer
                    if (enableCustomUi) {
                        playerUiController = DefaultPlayerUiController(youtubePlayerView, youTubePlayer)
                        youtubePlayerView.setCustomPlayerUi(playerUiController!!.rootView)
                        playerUiController?.rootView?.visibility = View.INVISIBLE
                        playerUiController?.showYouTubeButton(false)
                        // Chooses the direction from the current isFullscreen and flips the flag
                        // afterwards. If fullscreen was false, the view moves to
                        // fullscreenContainer, bars hide, landscape is forced, and the flag
                        // becomes true.
                        playerUiController?.setFullscreenButtonClickListener {
                            if (isFullscreen) {
                                moveViewToFullscreen(youtubePlayerView, false)
                                showSystemUi()
                                goPortrait()
                            } else {
                                moveViewToFullscreen(youtubePlayerView, true)
                                hideSystemUi()
                                goLandscape()
                            }
                            isFullscreen = !isFullscreen
                        }
                    }
                }

                // Links from the iframe open in a Custom Tab instead of inside the embedded
                // WebView.
                override fun onOpenLink(uri: Uri) {
                    CustomTabsIntent
                        .Builder()
                        .build()
                        .launchUrl(this@BaseMediaActivity, uri)
                }

                // Hides the custom controls while an ad plays. onAdCompleted and onAdSkipped show
                // them again.
                override fun onAdStarted() {
                    playerUiController?.rootView?.visibility = View.INVISIBLE
                    lifecycleScope.launch(Dispatchers.Main) {
                        youTubePlayerView?.playOnYoutubeAdStarted(this@BaseMediaActivity)
                    }
                }

                override fun onAdCompleted() {
                    // The visibility change is posted to the UI thread.
                    runOnUiThread {
                        playerUiController?.rootView?.visibility = View.VISIBLE
                    }
                }

                override fun onAdSkipped() {
                    runOnUiThread {
                        playerUiController?.rootView?.visibility = View.VISIBLE
                    }
                }

                // With an mp4 fallback, playOnExoPlayer takes over and releases this YouTube view.
                // Without one, the user gets the error toast and the activity finishes.
                override fun onError(
                    youTubePlayer: YouTubePlayer,
                    error: PlayerConstants.PlayerError
                ) {
                    Log.e(TAG, "Error when loading youtube video: ${error.name}. Attempting mp4 video.")
                    if (mp4UrlFallback != null) {
                        playOnExoPlayer(mp4UrlFallback, adTagUrl)
                    } else {
                        finishWithResourceNotAvailableMessage()
                    }
                }

                // Passes the iframe's WebView to the subclass hook so it can configure it.
                override fun onInitWebView(webView: WebView) {
                    this@BaseMediaActivity.onWebViewReady(webView)
                }
            }
        // Matching ignores case because of lowercase(Locale.ROOT), so "Disabled" maps to
        // VPAIDMode.DISABLED. Any value other than "enabled" or "disabled", including the default,
        // maps to INSECURE.
        val mode =
            when (vpaidMode.lowercase(Locale.ROOT)) {
                Companion.VpaidModes.DISABLED -> VPAIDMode.DISABLED
                Companion.VpaidModes.ENABLED -> VPAIDMode.ENABLED
                else -> VPAIDMode.INSECURE
            }
        // The listener is stored after initialize so releaseYoutubePlayer can remove it from the
        // ready player later.
        youtubePlayerView.initialize(listener, options, youtubeId, adTagUrl, mode)
        playerContainer.addView(youtubePlayerView)
        youtubeListener = listener
    }

    /**
     * The view model's current video wins. The launching intent is used only until something has
     * been played.
     */
    protected fun getCurrentVideo(): Video? = viewModel.currentVideo.value ?: videoFromIntent

    /**
     * Must run after onCreate, since it needs viewModel and the stored bundle. A video saved by
     * onSaveInstanceState is preferred over the intent's, so a recreated activity resumes the last
     * video shown instead of the one it was launched with.
     */
    fun loadVideo() {
        if (videoFromSavedInstanceState != null) {
            videoFromSavedInstanceState?.let {
                viewModel.playVideo(it)
            }
        } else {
            videoFromIntent?.let {
                viewModel.playVideo(it)
            }
        }
    }

    /**
     * A view can have only one parent, so it is removed from one container before being added to
     * the other. The fullscreen container gets a black background only while it holds the player.
     * Going back also clears playerContainer, which removes any leftover progress overlay.
     */
    private fun moveViewToFullscreen(
        view: View,
        toFullscreen: Boolean
    ) {
        if (toFullscreen) {
            playerContainer.removeView(view)
            fullscreenContainer.background = ResourcesCompat.getDrawable(resources, R.color.black, null)
            fullscreenContainer.removeAllViews()
            fullscreenContainer.addView(view)
        } else {
            fullscreenContainer.background = null
            fullscreenContainer.removeAllViews()
            playerContainer.removeAllViews()
            playerContainer.addView(view)
        }
    }

    /**
     * Saves position and item index before release because the player cannot be queried
     * afterwards. Used by onPause and onStop on devices below API 24.
     */
    private fun releaseResources() {
        exoPlayer?.let { exoPlayer ->
            playbackPosition = exoPlayer.currentPosition
            currentWindow = exoPlayer.currentMediaItemIndex
            exoPlayer.release()
        }
        exoPlayer = null
    }

    private fun setupObservers() {
        // Every non-null video adds a centered ProgressBar over the player slot, then switches to
        // the IO dispatcher. onVideoChanged therefore runs off the main thread, so overrides must
        // not touch views directly. The coroutine is tied to the activity lifecycle and is
        // cancelled on destroy.
        viewModel.currentVideo.observe(this) { video ->
            video?.let {
                val pbOverlay = ProgressBar(this)
                val pbOverlayParams =
                    FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                    )
                pbOverlayParams.gravity = Gravity.CENTER
                pbOverlay.layoutParams = pbOverlayParams
                playerContainer.addView(pbOverlay)
                lifecycle.coroutineScope.launch(Dispatchers.IO) {
                    onVideoChanged(it)
                    loadVideoInBackground(
                        this@BaseMediaActivity,
                        it,
                        pbOverlay,
                    )
                }
            }
        }
        // With recommendations, the player is pinned to the top, the adapter gets the fresh list
        // and scrolls to its first item, and the landscape toggle button appears. Without them,
        // the player is centered and the list and button are hidden.
        viewModel.hasDiscover.observe(this) { hasDiscover ->
            if (hasDiscover) {
                centerPlayerContainer(false)
                discoverAdapter?.swapData(viewModel.discoverList)
                showDiscover(true, resources.configuration.orientation)
                rvDiscover?.scrollToPosition(0)
                showDiscoverButtonVisibility(true)
            } else {
                centerPlayerContainer(true)
                showDiscover(false, resources.configuration.orientation)
                showDiscoverButtonVisibility(false)
            }
        }

        // Stops any fling before hiding the list, then shows the spinner in its place until
        // loading ends.
        viewModel.loadingDiscover.observe(this) { loadingDiscover ->
            if (loadingDiscover) {
                rvDiscover?.stopScroll()
                rvDiscover?.visibility = View.GONE
                progressBarDiscover?.visibility = View.VISIBLE
            } else {
                rvDiscover?.visibility = View.VISIBLE
                progressBarDiscover?.visibility = View.GONE
            }
        }

        // Treated as a one-shot event. Resetting to false after the snackbar keeps LiveData from
        // delivering the error again to a later observer.
        viewModel.errorDiscover.observe(this) {
            if (it) {
                constraintLayoutBaseMedia?.let { cl ->
                    Snackbar.make(cl, "No fue posible obtener las recomendaciones", Snackbar.LENGTH_SHORT).show()
                }
                viewModel.errorDiscover.value = false
            }
        }
    }

    /**
     * In portrait the list follows hasDiscover alone. In landscape it also needs the user toggle
     * viewModel.showDiscover. For example, landscape with data but the toggle off gives false, so
     * the guideline goes to 1 and the title and list are GONE.
     */
    private fun showDiscover(
        hasDiscover: Boolean,
        orientation: Int
    ) {
        var showDiscover = hasDiscover
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            showDiscover = viewModel.showDiscover && hasDiscover
        }
        if (showDiscover) {
            guideline.setGuidelinePercent(0.6f)
        } else {
            guideline.setGuidelinePercent(1f)
        }
        findViewById<TextView>(R.id.txt_discover_title)?.visibility =
            if (showDiscover) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.rv_discover)?.visibility =
            if (showDiscover) View.VISIBLE else View.GONE
    }

    /**
     * Acts only in landscape. In portrait the button's visibility is left as it was.
     */
    private fun showDiscoverButtonVisibility(show: Boolean) {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            btnShowDiscover.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * newsletterSingleLine selects the landscape inline form. Width 0 lets the inline container
     * stretch to its constraints, the field shows, the label becomes viewModel.textNewsletter on
     * one line, and the icon becomes send. Otherwise the fixed two-line label and mailbox icon
     * return, and the separate container shows only in multi-line mode with show true. Both
     * layouts must contain every id used here, because the lookups are dereferenced without null
     * checks.
     */
    fun showNewsLetterContainer(show: Boolean) {
        findViewById<View>(R.id.container_newsletter_land).layoutParams.width =
            if (viewModel.newsletterSingleLine && show)0 else ViewGroup.LayoutParams.WRAP_CONTENT
        findViewById<View>(R.id.et_mail_newsletter_land).visibility =
            if (viewModel.newsletterSingleLine && show)View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.txt_newsletter_land).text =
            if (viewModel.newsletterSingleLine && show) {
                viewModel.textNewsletter
            } else {
                "SÍGUENOS\nEN TU MAIL"
            }
        findViewById<TextView>(R.id.txt_newsletter_land).maxLines =
            if (viewModel.newsletterSingleLine && show) 1 else 2
        findViewById<ImageView>(R.id.btn_show_newsletter).setImageResource(
            if (viewModel.newsletterSingleLine && show)R.drawable.ic_send else R.drawable.ic_mailbox,
        )
        findViewById<View>(R.id.container_newsletter).visibility =
            if (viewModel.newsletterSingleLine || !show) View.GONE else View.VISIBLE
    }

    /**
     * The shared exit used for ExoPlayer errors and for YouTube errors that have no mp4 fallback.
     */
    fun finishWithResourceNotAvailableMessage() {
        Utilities.showCustomToast(getString(R.string.video_txt_error), Toast.LENGTH_LONG, 1, this)
        finish()
    }

    /**
     * Bias 0.5 centers the player when there is no discover list. Bias 0 pins it to the top so the
     * list has room.
     */
    private fun centerPlayerContainer(center: Boolean) {
        val layoutParams = playerContainer.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.verticalBias = if (center) CENTER else TOP
    }

    /**
     * A hit is sent only when is3Modulo is set. For videos whose type is TYPE_FALLBACK, the error module is
     * used and the description is added, e.g. grcd1="Error:<description>".
     */
    fun sendInfostats(video: Video) {
        // is3Modulo must be non-empty, otherwise nothing is sent.
        val is3Modulo = configs?.`is3Modulo`
        if (!Utilities.isNullorEmpty(is3Modulo)) {
            var grcd1Fragment = ""
            var infoStatsModulo = is3Modulo
            if (video.getTipoVideo() == MediaVideo.TYPE_FALLBACK) {
                // The elvis return means a fallback video with no error module configured sends no
                // hit at all, not even on the normal module.
                infoStatsModulo = configs?.`is3ModuloError` ?: return
                grcd1Fragment = String.format("grcd1=\"Error:%s\"", video.getErrorDescription())
            }
            InfoStats3.sendInfoStat(
                applicationContext,
                infoStatsModulo!!,
                video.getIs3idfp(),
                video.getIs3fechapub(),
                video.isLibre(),
                grcd1Fragment,
            )
        }
    }

    /**
     * Holds the ContentValues that BasicContentHandler fills during the download, and reads
     * "resultado" and "msg" from it once the download finishes. InfoStatsModulo receives the
     * program name from sendNewsLetter and only decides whether hits are sent: both hits require
     * it to be non-null.
     */
    private inner class newsletterDownloadListener(
        content: ContentValues,
        modulo: String?,
        ctx: Context,
        cl: BaseMediaActivity
    ) : DownloadListener {
        private val InfoStatsModulo: String?
        private val content: ContentValues
        private val context: Context
        private val cl: BaseMediaActivity

        init {
            InfoStatsModulo = modulo
            this.content = content
            context = ctx
            this.cl = cl
        }

        /**
         * result starts false. Any request code other than FAILED or COMPLETED therefore skips
         * both branches and still reaches the error hit below.
         */
        override fun notifyDownloadFinished(request: Int) {
            var result = false
            when (request) {
                DownloadListener.FAILED -> {
                    result = false
                    Utilities.showCustomToast("Hubo un error, por favor intente más tarde", Toast.LENGTH_SHORT, 1, context)
                }

                DownloadListener.COMPLETED -> {
                    // A missing or null "resultado" counts as failure, because getAsBoolean
                    // returns null and null == true is false.
                    result = content.getAsBoolean("resultado") == true
                    if (result) {
                        showNewsLetterContainer(false)
                        // context and cl are the same activity in sendNewsLetter. Only the
                        // newspaper player has extra newsletter UI to hide, and the uploaded
                        // player needs nothing.
                        when (context) {
                            is NewspaperVideoPlayer -> {
                                (cl as NewspaperVideoPlayer).hideNewsLetter()
                            }

                            is UploadedVideoPlayer -> {}
                        }
                        val video = cl.getCurrentVideo()
                        val is3Modulo = cl.configs?.`is3Modulo`
                        // The success hit needs the module flag, a current video and an is3Modulo.
                        // A failure while sending is only logged, so it cannot escape the download
                        // callback.
                        if (InfoStatsModulo != null && video != null && is3Modulo != null) {
                            try {
                                InfoStats3.sendInfoStat(
                                    context,
                                    is3Modulo,
                                    video.getIs3idfp(),
                                    video.getIs3fechapub(),
                                    video.isLibre(),
                                    null,
                                )
                            } catch (e: Exception) {
                                Log.printStackTrace(e)
                            }
                        }
                    } else {
                        Utilities.showCustomToast(content.getAsString("msg"), Toast.LENGTH_SHORT, 1, context)
                    }
                }
            }
            // Covers both transport failure and a completed request whose result was false,
            // sending one fixed error description on the error module.
            if (request == DownloadListener.FAILED || !result) {
                val is3ModuloError = cl.configs?.`is3ModuloError`
                if (InfoStatsModulo != null && is3ModuloError != null) {
                    try {
                        InfoStats3.sendInfoStat(
                            context,
                            is3ModuloError,
                            String.format("\"Error:%s\"", "No se pudo confirmar el suscriptor"),
                        )
                    } catch (e: Exception) {
                        Log.printStackTrace(e)
                    }
                }
            }
        }
    }

    private fun sendNewsLetter() {
        val etEmail =
            findViewById<View>(
                if (viewModel.newsletterSingleLine) {
                    R.id.et_mail_newsletter_land
                } else {
                    R.id.et_mail_newsletter
                },
            ) as EditText
        val email = if (etEmail.text != null) etEmail.text.toString() else ""
        if (!email.contains("@") || !email.contains(".") || email.length <= 5) {
            Utilities.showCustomToast(getString(R.string.msg_incorrect_email), Toast.LENGTH_LONG, 1, this)
        } else {
            val programa = viewModel.currentVideo.value?.getPrograma()
            val idCanal = viewModel.currentVideo.value?.getIdCanal()
            val idPrograma = viewModel.currentVideo.value?.getIdPrograma()
            val param =
                Net.buildContentValues(
                    "IdCanal",
                    idCanal,
                    "IdPrograma",
                    idPrograma,
                    "IdUsuario",
                    configs!!.getIdSuscriptor(),
                    "Email",
                    email,
                )
            // Shared between the XML handler, which writes into it, and the listener, which reads
            // it after completion.
            val content = ContentValues()
            Net.downloadXML(
                configs?.urlNewsletter,
                Xml.Encoding.UTF_8,
                BasicContentHandler(content),
                param,
                null,
                newsletterDownloadListener(
                    content,
                    programa,
                    this,
                    this,
                ),
            )
        }
    }

    /**
     * Landscape means the single-line inline newsletter form, and portrait means the separate
     * multi-line container.
     */
    @Suppress("deprecation")
    private fun setupVars(config: Configuration) {
        viewModel.newsletterSingleLine = config.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Lets the player draw edge to edge behind the hidden bars and removes the discover panel so
     * the player has the whole screen.
     */
    private fun hideSystemUi() {
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        WindowCompat.setDecorFitsSystemWindows(window, false)
        showDiscover(false, resources.getConfiguration().orientation)
    }

    /**
     * Restoring the bars brings the discover list back when there is discover data; in landscape
     * only if the user toggle allows it.
     */
    private fun showSystemUi() {
        windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
        showDiscover(viewModel.hasDiscover.value == true, resources.getConfiguration().orientation)
        WindowCompat.setDecorFitsSystemWindows(window, true)
    }

    /**
     * Forces landscape for fullscreen. goPortrait does not force portrait: SCREEN_ORIENTATION_USER
     * returns control to the user's rotation setting.
     */
    private fun goLandscape() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    private fun goPortrait() {
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
    }

    /**
     * On API 26 and above, one AudioFocusRequest is built and reused for both request and abandon,
     * routing changes to onFocusChanged.
     */
    private fun setupAudioManager() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (Build.VERSION.SDK_INT >= 26) {
            audioFocusRequest =
                AudioFocusRequest
                    .Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes
                            .Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build(),
                    ).setOnAudioFocusChangeListener { focusChange ->
                        onFocusChanged(
                            focusChange,
                        )
                    }.build()
        }
    }

    /**
     * Affects only ExoPlayer. A permanent loss pauses it, while both transient losses lower the
     * volume to 0.3 instead of pausing. Regaining focus restores full volume and resumes playback.
     */
    private fun onFocusChanged(focusChange: Int) {
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                Log.d(TAG, "AUDIOFOCUS_LOSS")
                exoPlayer?.pause()
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                exoPlayer?.volume = 0.3f
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT")
            }

            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                exoPlayer?.volume = 0.3f
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
            }

            AudioManager.AUDIOFOCUS_GAIN -> {
                exoPlayer?.volume = 1.0f
                Log.d(TAG, "AUDIOFOCUS_GAIN")
                exoPlayer?.play()
            }
        }
    }

    /**
     * A single instance is needed because the legacy abandonAudioFocus identifies the request by
     * the listener that was passed to requestAudioFocus.
     */
    private val requestChangeListener =
        AudioManager.OnAudioFocusChangeListener { focusChange -> onFocusChanged(focusChange) }

    /**
     * Called when ExoPlayer starts playing, and abandonFocus when it stops. The request result is
     * not checked.
     */
    private fun requestFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager?.requestAudioFocus(it)
            }
        } else {
            audioManager?.requestAudioFocus(
                requestChangeListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN,
            )
        }
    }

    private fun abandonFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let {
                audioManager?.abandonAudioFocusRequest(it)
            }
        } else {
            audioManager?.abandonAudioFocus(requestChangeListener)
        }
    }

    /**
     * Order matters. The bundle is stored before the lazy saved-video property can be read, the
     * view model exists before observers are set, and the layout is set before any findViewById.
     * The layout file depends on the starting orientation, and later rotations are handled in
     * onConfigurationChanged.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        configs = mediaConfigs
        viewModel = ViewModelProvider(this, MediaViewModel.Factory(configs))[MediaViewModel::class.java]
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_base_media_land)
        } else {
            setContentView(R.layout.activity_base_media)
        }
        onBackPressedDispatcher.addCallback(this, onBackInvokedCallback)
        windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        fullscreenContainer = findViewById(R.id.fullScreenContainer)
        playerContainer = findViewById(R.id.frame_player_container)
        setupVars(resources.configuration)
        // All share and newsletter buttons go to ocListener, which dispatches on each view's tag,
        // so every one of these views needs a numeric tag.
        findViewById<View>(R.id.btn_share_all).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_email).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_facebook).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_x).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_share_whatsapp).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_show_newsletter).setOnClickListener(ocListener)
        findViewById<View>(R.id.btn_newsletter_send).setOnClickListener(ocListener)

        // Tapping a recommendation goes through viewModel.playVideo, so it reaches the same
        // currentVideo observer as the first video.
        discoverAdapter =
            DiscoverAdapter(layoutInflater, null, object : DiscoverAdapter.VideoListener {
                override fun OnVideoClick(video: Video?) {
                    video?.let {
                        viewModel.playVideo(it)
                    }
                }
            })

        constraintLayoutBaseMedia = findViewById(R.id.cl_base_media_activity)

        rvDiscover = findViewById(R.id.rv_discover)
        rvDiscover?.adapter = discoverAdapter
        rvDiscover?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rvDiscover?.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        guideline = findViewById(R.id.guideline)

        btnShowDiscover = findViewById(R.id.btn_show_discover)

        networkErrorScreen = findViewById(R.id.network_error_screen)
        retryButton = findViewById(R.id.retry_button)
        progressBarDiscover = findViewById(R.id.loadingDiscover)

        // Flips the user's landscape preference and inverts the button colors to show on or off.
        // hasDiscover must already hold a value when the button is tapped, because it is read with
        // !!.
        btnShowDiscover.setOnClickListener {
            viewModel.showDiscover = !viewModel.showDiscover
            if (viewModel.showDiscover) {
                btnShowDiscover.background = ResourcesCompat.getDrawable(resources, R.color.white, null)
                btnShowDiscover.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.black, null))
            } else {
                btnShowDiscover.background = ResourcesCompat.getDrawable(resources, R.color.black, null)
                btnShowDiscover.imageTintList = ColorStateList.valueOf(resources.getColor(R.color.white, null))
            }
            showDiscover(viewModel.hasDiscover.value!!, resources.configuration.orientation)
        }

        retryButton?.setOnClickListener {
            viewModel.retryLoadingVideo()
        }
        // Runs after all views are looked up, because the observers touch rvDiscover, the
        // guideline, the progress bar and playerContainer.
        setupObservers()

        // Done last. The focus request is needed only once ExoPlayer reports playing, which
        // happens after a video is loaded.
        setupAudioManager()
    }

    /**
     * From API 24 an activity can be paused while still visible in multi-window mode, so it only
     * pauses there and releases in onStop instead. Older versions release here.
     */
    override fun onPause() {
        Log.d(TAG, "onPause")
        super.onPause()
        if (Util.SDK_INT < 24) {
            releaseResources()
        } else {
            exoPlayer?.pause()
        }
    }

    /**
     * Stores the current video so loadVideo can restore it after the activity is recreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(KEY_VIDEO, getCurrentVideo())
    }

    /**
     * The YouTube player is paused regardless of API level. ExoPlayer follows the same version
     * split as onPause.
     */
    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop")
        if (Util.SDK_INT >= 24) {
            exoPlayer?.pause()
        } else {
            releaseResources()
        }
        youtubePlayer?.pause()
    }

    private fun releasePlayers() {
        youTubePlayerView?.release()
        exoPlayer?.release()
    }

    /**
     * Releases both players, detaches the adapter from the list, then runs releaseYoutubePlayer to
     * drop the listener, null the YouTube fields and clear the player container.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        releasePlayers()
        findViewById<RecyclerView?>(R.id.rv_discover)?.adapter = null
        discoverAdapter = null
        releaseYoutubePlayer()
    }

    /**
     * Visibility is read after setupVars has switched newsletterSingleLine, so the control checked
     * belongs to the new orientation's mode. Without a newsletter, the panel is always closed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setupVars(newConfig)
        val newsletterVisible =
            if (viewModel.hasNewsletter) {
                if (viewModel.newsletterSingleLine) {
                    findViewById<View>(R.id.et_mail_newsletter_land).visibility == View.VISIBLE
                } else {
                    findViewById<View>(R.id.container_newsletter).visibility == View.VISIBLE
                }
            } else {
                false
            }
        showNewsLetterContainer(newsletterVisible)
        // Only constraints from the orientation's layout are applied to the existing views. The
        // player view, its playback and adapters survive rotation because nothing is re-inflated.
        val constraintSet = ConstraintSet()
        val orientation = newConfig.orientation
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            constraintSet.load(this, R.layout.activity_base_media_land)
        } else {
            constraintSet.load(this, R.layout.activity_base_media)
        }
        TransitionManager.beginDelayedTransition(findViewById(R.id.cl_base_media_activity))
        constraintSet.applyTo(findViewById(R.id.cl_base_media_activity))
        // applyTo also restores the guideline and bias values from the layout file, so the
        // discover state is applied again afterwards.
        showDiscover(viewModel.hasDiscover.value == true, orientation)
        // A null hasDiscover counts as not false here, so the player is pinned to the top rather
        // than centered.
        centerPlayerContainer(viewModel.hasDiscover.value == false)
        showDiscoverButtonVisibility(
            orientation == Configuration.ORIENTATION_LANDSCAPE && viewModel.hasDiscover.value == true,
        )
    }

    abstract val mediaConfigs: MediaConfigs

    abstract fun sendGRCxenseHit(video: Video)

    abstract fun share(tipo: Int, video: Video?, mc: MediaConfigs?)

    abstract suspend fun getAdTagUrl(
        idVideo: Int,
        section: String
    ): String

    /**
     * The view's tag is parsed as an Int, so a non-numeric tag throws. Tags 0 to 5 animate the
     * button and pass the tag as the share type. For example, tag "3" is WAPP.
     */
    private val ocListener =
        View.OnClickListener { view ->
            when (view.tag.toString().toInt()) {
                Companion.FACEBOOK,
                Companion.TWITTER,
                Companion.E_MAIL,
                Companion.WAPP,
                Companion.HANG,
                Companion.SHARE,
                -> {
                    view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.shrink_grow))
                    share(
                        view.tag.toString().toInt(),
                        viewModel.currentVideo.value,
                        configs,
                    )
                }

                Companion.RELOAD -> {
                    view.visibility = View.GONE
                }

                Companion.NEWSLETTER -> {
                    view.startAnimation(AnimationUtils.loadAnimation(view.context, R.anim.shrink_grow))
                    // In landscape the first tap opens the inline field and a second tap, with the
                    // field now visible, submits it. In portrait showNewsLetterContainer keeps
                    // that field GONE, so taps only toggle container_newsletter.
                    if (findViewById<View>(R.id.et_mail_newsletter_land).visibility == View.VISIBLE) {
                        sendNewsLetter()
                    } else {
                        showNewsLetterContainer(
                            findViewById<View>(
                                if (viewModel.newsletterSingleLine) {
                                    R.id.et_mail_newsletter_land
                                } else {
                                    R.id.container_newsletter
                                },
                            ).visibility != View.VISIBLE,
                        )
                    }
                }

                Companion.SEND_NEWSLETTER -> {
                    sendNewsLetter()
                }
            }
        }

    abstract fun onWebViewReady(webView: WebView)

    abstract val enableCustomUi: Boolean

    /**
     * Called on the IO dispatcher for each new current video, before loadVideoInBackground.
     */
    open fun onVideoChanged(video: Video) {
    }

    abstract val origin: String

    /**
     * Matched case-insensitively against VpaidModes in playOnYoutube.
     */
    open val vpaidMode = Companion.VpaidModes.INSECURE

    companion object {
        const val KEY_VIDEO = "video"
        const val KEY_ADURL = "urlad"
        const val KEY_ADJSON = "urljson"
        const val KEY_SECCION = "seccion"

        const val TAG = "BaseMediaActivity"

        /**
         * Values that ocListener compares with view tags. The share types 0 to 5 are also passed
         * on to share.
         */
        const val WAPP = 3
        const val E_MAIL = 2
        const val TWITTER = 1
        const val FACEBOOK = 0
        const val HANG = 4
        const val SHARE = 5
        const val RELOAD = 6
        const val NEWSLETTER = 7
        const val SEND_NEWSLETTER = 8
        const val BACK = -1
        const val GRID = "[GRID]"
        const val ID_APP = "[IDAPP]"
        const val VERSION_APP = "[VERSIONAPP]"

        private const val STATE_PREPARING = 1
        private const val STATE_PREPARED = 2
        const val YT_ERROR_COUNT_TO_FORCE_FALLBACK = 5
        private const val STATE_LOADING = 3
        private const val STATE_PLAYING = 4
        private const val STATE_PAUSED = 5
        private const val STATE_END = 5
        /**
         * verticalBias values used by centerPlayerContainer.
         */
        private const val TOP = 0.0f
        private const val CENTER = 0.5f
        private const val MULTI_LINE = 2
        private const val SINGLE_LINE = 1

        object VpaidModes {
            const val ENABLED = "enabled"
            const val DISABLED = "disabled"
            const val INSECURE = "insecure"
        }

        /** @throws ActivityNotFoundException if activity not found */
        @JvmStatic
        fun startMediaActivity(
            ctx: Context?,
            cls: Class<*>?,
            v: Video,
            extras: Bundle? = null
        ) {
            // A null context does nothing. A YouTube-intent video with a URL opens through
            // ACTION_VIEW outside the app, and an openWeb video opens in WebviewActivity.
            // Otherwise the Video parcel goes under KEY_VIDEO, and extras are merged afterwards,
            // so an extras entry with the same key replaces it.
            if (ctx != null) {
                if (v.isYoutubeIntent && !v.urlVideo.isNullOrEmpty()) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.urlVideo)))
                } else if (v.openWeb && !v.urlVideo.isNullOrEmpty()) {
                    WebviewActivity.launchUrl(ctx, v.urlVideo!!)
                } else {
                    val i = Intent(ctx, cls)
                    i.putExtra(KEY_VIDEO, v)
                    if (extras != null) {
                        i.putExtras(extras)
                    }
                    ctx.startActivity(i)
                }
            }
        }

        /** @throws ActivityNotFoundException if activity not found */
        @JvmStatic
        fun startMediaActivity(
            ctx: Context?,
            cls: Class<*>?,
            v: Video,
            seccionForAds: String?,
            extras: Bundle? = null
        ) {
            // Unlike the overload above, openWeb is not checked, so such videos still open the
            // media activity. The ad section is stored under KEY_SECCION.
            if (ctx != null) {
                if (v.isYoutubeIntent && !Utilities.isNullorEmpty(v.urlVideo)) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(v.urlVideo)))
                } else {
                    val i = Intent(ctx, cls)
                    i.putExtra(KEY_VIDEO, v)
                    i.putExtra(KEY_SECCION, seccionForAds)
                    if (extras != null) {
                        i.putExtras(extras)
                    }
                    ctx.startActivity(i)
                }
            }
        }

        /** @throws ActivityNotFoundException if activity not found */
        @JvmStatic
        fun startMediaActivity(
            ctx: Context?,
            cls: Class<*>?,
            mv: MediaVideo
        ) {
            // Wraps the MediaVideo in a Video and uses the first overload, including its openWeb
            // routing.
            val v = Video(mv)
            startMediaActivity(ctx, cls, v)
        }
    }
}
