/*
 * Handles one custom session command once the audio source has loaded. Reload downloads the
 * catalog again, and the seek commands call the player's seekBack and seekForward. The speed
 * command moves to the next rate and refreshes the session layout, and the auth command passes its
 * extra to the service. Unknown actions get RESULT_ERROR_NOT_SUPPORTED.
 */
package com.tallevel.noticiasplay.sharedauto.media

import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.sharedauto.media.library.AbstractMusicSource

/**
 * Runs the service's custom commands once the source has loaded: reload, seek -15/+15 s, cycle
 * the speed and take a new auth status (extra [MusicService.KEY_AUTH_STATUS]).
 */
class CustomCommandListener(
    private val customCommand: SessionCommand,
    private val service: MusicService,
    private val session: MediaSession
) : AbstractMusicSource.AudiosLoadedListener<SessionResult> {

    private val speeds = listOf(1.0, 1.25, 1.5, 1.75, 2.0)

    override fun resolve(): SessionResult {
        Log.d(MusicService.TAG, "CustomCommandListener ${customCommand.customAction}")
        val player = session.player
        when (customCommand.customAction) {
            MusicService.COMMAND_RELOAD_AUDIOS -> service.download()
            MusicService.COMMAND_SEEK_M15 -> player.seekBack()
            MusicService.COMMAND_SEEK_P15 -> player.seekForward()
            MusicService.COMMAND_SPEED -> {
                // Moves to the next rate and wraps around. From 1.75 the index becomes 4, giving
                // 2.0; from 2.0 it becomes (4+1)%5 = 0, giving 1.0. A speed that isn't in the list
                // has index -1 and resets to 1.0.
                service.speed = speeds[(speeds.indexOf(service.speed) + 1) % speeds.size]
                player.setPlaybackSpeed(service.speed.toFloat())
                service.updateLayout(session)
            }
            MusicService.COMMAND_NOTIFY_AUTH_CHANGE ->
                service.updateAuthStatus(customCommand.customExtras.getInt(MusicService.KEY_AUTH_STATUS))
            else -> return SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED)
        }
        return SessionResult(SessionResult.RESULT_SUCCESS)
    }

    override fun error(): SessionResult {
        return SessionResult(SessionResult.RESULT_ERROR_UNKNOWN)
    }
}
