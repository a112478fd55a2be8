/*
 * Drives PlaybackService from the screen. load starts the service with an Audio and connects a
 * MediaController to its session the first time it is called. The controller's events then go
 * through update, which maps the player to a PlaybackStateCompat state, redraws the play button
 * and seek bar, and reports PlaybackData to the listener. While playing, a one-second tick on the
 * main thread refreshes the position. The play button and seek bar act only once the controller
 * has connected, and onDestroy stops the tick and releases the connection.
 */
package com.tallevel.grdroid.media

import android.content.ComponentName
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.PlaybackStateCompat
import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import com.tallevel.grdroid.R
import com.tallevel.grdroid.log.Log

/**
 * Play/pause and seek controls of PlaybackService; every change of the player is reported to the
 * PlaybackListener with the audio loaded here.
 */
class PlaybackControlsFragment : Fragment(R.layout.fragment_playback_controls) {

    /**
     * A single-method interface, so a Kotlin lambda can be passed to setPlaybackListener. The only
     * call here, in update, passes a non-null PlaybackData.
     */
    fun interface PlaybackListener {
        fun onStatusNotified(data: PlaybackData?)
    }

    private var playbackListener: PlaybackListener? = null
    /**
     * Set by load before the service starts, so the first report after connecting already carries
     * this audio.
     */
    private var audio: Audio? = null
    /**
     * Non-null from the first load until onDestroy; it is what keeps load from connecting twice.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the future completes, so clicks and seeks made before then do nothing.
     */
    private var controller: MediaController? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself every 1000 ms so the position keeps moving between player events. update
     * cancels it and restarts it only while playing.
     */
    private val tick = object : Runnable {
        override fun run() {
            controller?.let { showPosition(it) }
            handler.postDelayed(this, 1000)
        }
    }

    fun setPlaybackListener(listener: PlaybackListener?) {
        playbackListener = listener
    }

    /**
     * Starts the service on audio (playing at once when play is true) and connects to it.
     */
    fun load(audio: Audio, play: Boolean) {
        // Stored first, so every later report carries the newest audio.
        this.audio = audio
        val ctx = requireContext()
        // The service is told about every load, even when already connected. The play flag decides
        // whether it starts playing or only prepares.
        ctx.startService(PlaybackService.getIntent(ctx, audio, play))
        // Only the first call builds a controller; later loads reuse the same session connection.
        if (controllerFuture != null) return
        val future = MediaController.Builder(ctx, SessionToken(ctx, ComponentName(ctx, PlaybackService::class.java)))
            .buildAsync()
        controllerFuture = future
        // The listener runs on the main executor, so controller and the views are touched only on
        // the main thread.
        future.addListener({
            try {
                // get does not block here because the future is already done. A failed connection
                // throws, is only logged, and leaves controller null.
                val c = future.get()
                controller = c
                c.addListener(object : Player.Listener {
                    // Every batch of player events triggers a full update.
                    override fun onEvents(player: Player, events: Player.Events) = update(player)
                })
                // Initial update, since the listener only sees later events.
                update(c)
            } catch (e: Exception) {
                Log.e(TAG, "load: " + e.message)
            }
        }, ContextCompat.getMainExecutor(ctx))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.playback_play).setOnClickListener {
            // Toggles from the controller's current state; it is a no-op until the controller is
            // connected.
            controller?.run { if (isPlaying) pause() else play() }
        }
        view.findViewById<SeekBar>(R.id.playback_seek).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Seeks only when the drag ends. Progress is in seconds (see showPosition), so it
                // is turned back into milliseconds: 90 becomes 90000.
                controller?.seekTo(seekBar.progress * 1000L)
            }
        })
    }

    private fun update(player: Player) {
        // Order matters: playing wins over everything and an error beats buffering. READY without
        // playing counts as paused, and IDLE without an error gives STATE_NONE.
        val state = when {
            player.isPlaying -> PlaybackStateCompat.STATE_PLAYING
            player.playerError != null -> PlaybackStateCompat.STATE_ERROR
            player.playbackState == Player.STATE_BUFFERING -> PlaybackStateCompat.STATE_BUFFERING
            player.playbackState == Player.STATE_READY -> PlaybackStateCompat.STATE_PAUSED
            player.playbackState == Player.STATE_ENDED -> PlaybackStateCompat.STATE_STOPPED
            else -> PlaybackStateCompat.STATE_NONE
        }
        // view is null once the fragment's view is gone. The controller can still report then, so
        // the redraw is skipped.
        view?.findViewById<ImageView>(R.id.playback_play)?.setImageResource(
            if (player.isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play
        )
        showPosition(player)
        // Cancels any pending tick before maybe posting a new one, so updates do not stack extra
        // ticks.
        handler.removeCallbacks(tick)
        if (player.isPlaying) handler.postDelayed(tick, 1000)
        // Reported even when there is no view, so the listener still hears of changes.
        playbackListener?.onStatusNotified(PlaybackData(state, audio))
    }

    private fun showPosition(player: Player) {
        val v = view ?: return
        // duration is negative (C.TIME_UNSET) while unknown; it is coerced to 0 so the bar's max
        // is never negative. Values are whole seconds: 125400 ms gives 125, shown as 02:05.
        val duration = player.duration.coerceAtLeast(0) / 1000
        val position = player.currentPosition / 1000
        v.findViewById<SeekBar>(R.id.playback_seek).apply {
            max = duration.toInt()
            progress = position.toInt()
        }
        v.findViewById<TextView>(R.id.playback_position).text = DateUtils.formatElapsedTime(position)
        v.findViewById<TextView>(R.id.playback_duration).text = DateUtils.formatElapsedTime(duration)
    }

    override fun onDestroy() {
        handler.removeCallbacks(tick)
        // Releasing the future disconnects the controller if it has connected. Clearing both
        // fields lets a later load connect afresh.
        controllerFuture?.let { MediaController.releaseFuture(it) }
        controllerFuture = null
        controller = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PlaybackControlsFragment"
    }
}
