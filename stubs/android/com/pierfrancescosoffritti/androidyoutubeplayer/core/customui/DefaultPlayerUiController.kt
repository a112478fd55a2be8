// Stand-in for DefaultPlayerUiController of the YouTube player's custom-ui module, which Maven
// Central does not serve: an empty view whose tap is the fullscreen button.
package com.pierfrancescosoffritti.androidyoutubeplayer.core.customui

import android.view.View
import android.widget.FrameLayout
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView

class DefaultPlayerUiController(view: YouTubePlayerView, player: YouTubePlayer) {
    val rootView: View = FrameLayout(view.context)

    fun showYouTubeButton(show: Boolean) = this

    fun setFullscreenButtonClickListener(listener: View.OnClickListener) = apply {
        rootView.setOnClickListener(listener)
    }
}
