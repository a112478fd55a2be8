package com.tallevel.grdroid.media

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.view.children
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Connectivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads video once the activity has its ad tag: a native YouTube video plays on YouTube (its
 * non-YouTube URL as fallback), any other video with a URL on ExoPlayer. Offline, the network
 * error screen is shown (its retry loads the video again); a video with nothing to play is
 * reported as a fallback error and closes the activity.
 */
suspend fun loadVideoInBackground(act: BaseMediaActivity, video: Video, progressBar: ProgressBar) {
    val online = Connectivity.isOnline(act)
    val adTag = if (!online) null else try {
        act.getAdTagUrl(video.idVideo, act.intent.getStringExtra(BaseMediaActivity.KEY_SECCION) ?: "")
    } catch (e: Exception) {
        Log.e(BaseMediaActivity.TAG, "getAdTagUrl: " + e.message)
        null
    }
    withContext(Dispatchers.Main) {
        (progressBar.parent as? ViewGroup)?.removeView(progressBar)
        act.networkErrorScreen?.visibility = if (online) View.GONE else View.VISIBLE
        if (!online) return@withContext
        val url = video.urlVideo
        val youtubeId = video.providerIdVideo
        if (video.tipoVideo == MediaVideo.TYPE_YOUTUBE_NATIVE && !youtubeId.isNullOrEmpty()) {
            val fallback = url?.takeUnless {
                it.isBlank() || it.contains(MediaVideo.STR_YOUTUBE) || it.contains(MediaVideo.STR_YOUTUBE2)
            }
            act.playOnYoutube(youtubeId, fallback, adTag)
        } else if (!url.isNullOrBlank()) {
            act.playOnExoPlayer(url, adTag)
        } else {
            video.setTipoVideo(MediaVideo.TYPE_FALLBACK)
            video.setErrorDescription("Video sin URL")
            act.sendInfostats(video)
            act.finishWithResourceNotAvailableMessage()
            return@withContext
        }
        act.sendInfostats(video)
        act.sendGRCxenseHit(video)
    }
}

/**
 * An ad started in the YouTube player: any loading overlay left in the player container goes, so
 * the ad is seen.
 */
fun YouTubePlayerView.playOnYoutubeAdStarted(act: BaseMediaActivity) {
    act.playerContainer.children.filterIsInstance<ProgressBar>().toList().forEach {
        act.playerContainer.removeView(it)
    }
    visibility = View.VISIBLE
}
