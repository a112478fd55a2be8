// Stand-in for AbstractYouTubePlayerListener of the fork of the YouTube player library the code
// was built with: 12.1.0's no-op listener plus the fork's link, ad and WebView callbacks, which
// nothing here calls but onInitWebView (from the stand-in initialize in grdroid/media).
package com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners

import android.net.Uri
import android.webkit.WebView
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer

abstract class AbstractYouTubePlayerListener : YouTubePlayerListener {
    override fun onReady(youTubePlayer: YouTubePlayer) {}
    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {}
    override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlayerConstants.PlaybackQuality) {}
    override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {}
    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {}
    override fun onApiChange(youTubePlayer: YouTubePlayer) {}
    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {}
    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {}
    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {}
    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}
    open fun onOpenLink(uri: Uri) {}
    open fun onAdStarted() {}
    open fun onAdCompleted() {}
    open fun onAdSkipped() {}
    open fun onInitWebView(webView: WebView) {}
}
