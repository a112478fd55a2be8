/*
 * Hosts one ExoPlayer inside a media session. onCreate builds both, and each start intent made by
 * getIntent replaces the current media item with the intent's Audio. onGetSession hands the same
 * session to every controller, such as PlaybackControlsFragment's. onDestroy releases the player
 * and then the session.
 */
package com.tallevel.grdroid.media

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService

/**
 * Plays the Audio of its start intent in the background; PlaybackControlsFragment controls it
 * through its media session.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Passing true to setAudioAttributes makes the player request audio focus and react when
        // another app takes it. Becoming-noisy handling pauses playback when the audio output is
        // unplugged.
        val attributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
            .build()
        val player = ExoPlayer.Builder(this)
            .setAudioAttributes(attributes, true)
            .setHandleAudioBecomingNoisy(true)
            .build()
        session = MediaSession.Builder(this, player).setId("audio").build()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start without the audio extra, such as a null intent, leaves the player as it is.
        val audio = intent?.getParcelableExtra<Audio>(KEY_AUDIO)
        val player = session?.player
        if (audio != null && player != null) {
            val metadata = MediaMetadata.Builder()
                .setTitle(audio.title)
                .setArtist(audio.text)
                .setArtworkUri(audio.imageUrl?.let { Uri.parse(it) })
                .build()
            // setMediaItem replaces whatever was loaded, so each load switches to the new audio.
            player.setMediaItem(
                MediaItem.Builder()
                    .setMediaId(audio.id ?: "")
                    .setUri(audio.urlAudio)
                    .setMediaMetadata(metadata)
                    .build()
            )
            player.prepare()
            // A missing play extra defaults to true, so the audio plays; false only prepares it.
            player.playWhenReady = intent.getBooleanExtra(KEY_PLAY, true)
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Every controller gets the same session. After onDestroy the session is null, which rejects
     * the connection.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo) = session

    override fun onDestroy() {
        session?.run {
            // Releasing the session does not release its player, so the player is released first,
            // explicitly.
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        /**
         * Extra keys read back in onStartCommand.
         */
        private const val KEY_AUDIO = "audio"
        private const val KEY_PLAY = "play"

        /**
         * The intent that starts (or switches) playback of audio; play false only prepares it.
         */
        @JvmStatic
        fun getIntent(ctx: Context, audio: Audio, play: Boolean): Intent =
            Intent(ctx, PlaybackService::class.java)
                .putExtra(KEY_AUDIO, audio)
                .putExtra(KEY_PLAY, play)
    }
}
