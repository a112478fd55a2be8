/*
 * Shows one video full screen, either in an embedded YouTube player when a YouTube id is given or
 * in a JavaScript-enabled WebView when only a URL is given. Callers go through the companion
 * startActivity, which puts at most one of the two extras on the intent. onCreate reads them back
 * with the same precedence and builds the matching view inside a black FrameLayout. Links raised
 * by the player open in a Custom Tab, and onDestroy frees whichever view was created.
 */
package com.tallevel.grdroid.media

import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.transition.Slide
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.res.ResourcesCompat

import com.tallevel.grdroid.log.Log
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class FullscreenYoutubeActivity : AppCompatActivity() {
    companion object {
        const val TAG = "FullscreenYoutubeActivity"
        const val YOUTUBE_ID = "youtubeId"
        const val URL = "url"

        /**
         * The id wins when both are given, so the activity receives one extra, never both; with
         * neither, the call logs and starts nothing.
         */
        fun startActivity(
            context: Context,
            youtubeId: String?,
            url: String?,
        ) {
            val intent = Intent(context, FullscreenYoutubeActivity::class.java)

            if (youtubeId != null) {
                intent.putExtra(YOUTUBE_ID, youtubeId)
            } else if (url != null) {
                intent.putExtra(URL, url)
            } else {
                Log.e(TAG, "youtubeId and url are both null or empty, aborting start activity")
                return
            }

            // A scene transition bundle needs an Activity; from any other context the activity
            // starts with default animations.
            val opts = when (context) {
                is Activity -> ActivityOptions.makeSceneTransitionAnimation(context).toBundle()
                else -> null
            }
            context.startActivity(intent, opts)
        }
    }

    private lateinit var container: FrameLayout
    private var youtubePlayerView: YouTubePlayerView? = null
    private var webView: WebView? = null

    /**
     * Links the player asks to open go to a Custom Tab; the external handler flag lets an
     * installed app that claims the URI take it instead.
     */
    private val youtubeListener: YouTubePlayerListener = object : AbstractYouTubePlayerListener() {
        override fun onOpenLink(uri: Uri) {
            val builder = CustomTabsIntent.Builder().setSendToExternalDefaultHandlerEnabled(true)
            builder.build().launchUrl(this@FullscreenYoutubeActivity, uri)
        }
    }
    /**
     * Used by initialize below: playback starts as soon as the video loads, with the player
     * controls shown.
     */
    private val playerOptions = IFramePlayerOptions.Builder()
        .autoplay(1)
        .controls(1)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView below; requesting a window feature after content is
        // set throws.
        window.requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS)
        // Slide is the enter animation for the scene transition that startActivity requests.
        window.enterTransition = Slide()
        val youtubeId = intent.extras?.getString(YOUTUBE_ID)
        val url = intent.extras?.getString(URL)
        val color = ResourcesCompat.getColor(
            resources,
            com.tallevel.grdroid.R.color.black,
            null)
        // The container is the whole content view and the status bar takes the same black, so no
        // other colour shows around the video.
        container = FrameLayout(this@FullscreenYoutubeActivity).apply {
            setBackgroundColor(color)
            window.statusBarColor = color
            setContentView(this)
        }

        if (youtubeId != null) {
            youtubePlayerView = YouTubePlayerView(this@FullscreenYoutubeActivity).apply {
                // Turned off so the view does not set itself up; the initialize call below
                // supplies the listener, these options and the video id instead.
                enableAutomaticInitialization = false
                container.addView(this)
            }?.also {
                it.initialize(youtubeListener, playerOptions, youtubeId)
            }
        } else if (url != null) {
            webView = WebView(this@FullscreenYoutubeActivity).apply {
                settings.javaScriptEnabled = true
                container.addView(this)
            }?.also {
                it.loadUrl(url)
            }
        }
    }

    /**
     * Only the view built in onCreate is non-null here; the WebView is detached from the container
     * before it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        youtubePlayerView?.release()
        webView?.let {
            container.removeView(it)
            it.destroy()
        }
        webView = null
    }
}
