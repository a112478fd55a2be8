// Stand-in for the initialize members of YouTubePlayerView in the fork of the YouTube player
// library the code was built with: the video id is loaded once the player is ready; the ad tag and
// VPAID mode are ignored (no ads here).
package com.tallevel.grdroid.media

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.VPAIDMode
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

fun YouTubePlayerView.initialize(listener: YouTubePlayerListener, options: IFramePlayerOptions, videoId: String?) {
    enableAutomaticInitialization = false
    initialize(listener, options)
    if (videoId != null) {
        getYouTubePlayerWhenReady(object : YouTubePlayerCallback {
            override fun onYouTubePlayer(youTubePlayer: YouTubePlayer) = youTubePlayer.loadVideo(videoId, 0f)
        })
    }
}

fun YouTubePlayerView.initialize(
    listener: YouTubePlayerListener,
    options: IFramePlayerOptions,
    videoId: String?,
    adTagUrl: String?,
    mode: VPAIDMode,
) {
    initialize(listener, options, videoId)
    findWebView(this)?.let { (listener as? AbstractYouTubePlayerListener)?.onInitWebView(it) }
}

private fun findWebView(view: View): WebView? = when (view) {
    is WebView -> view
    is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
    else -> null
}
