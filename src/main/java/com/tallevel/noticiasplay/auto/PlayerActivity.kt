/*
 * Shows a media3 PlayerView attached to a controller of AutoPlaybackService's session while the
 * activity is started. onStart builds the controller asynchronously and gives it to the view once
 * it is ready. onStop detaches the view and releases the controller, so each start and stop pair
 * connects and disconnects once.
 */
package com.tallevel.noticiasplay.auto

import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.media3.ui.PlayerView
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors

/**
 * The phone screen of the Auto player (the session's activity): the controls of what
 * AutoPlaybackService is playing.
 */
class PlayerActivity : ComponentActivity() {
    private lateinit var playerView: PlayerView
    private var controllerFuture: ListenableFuture<MediaController>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        playerView = PlayerView(this)
        setContentView(playerView)
    }

    override fun onStart() {
        super.onStart()
        val token = SessionToken(this, ComponentName(this, AutoPlaybackService::class.java))
        val future = MediaController.Builder(this, token).buildAsync()
        // The listener runs only after the future has completed, so get() returns at once here.
        future.addListener({ playerView.player = future.get() }, MoreExecutors.directExecutor())
        controllerFuture = future
    }

    override fun onStop() {
        // The view is detached before the release, so it never holds a released controller.
        playerView.player = null
        controllerFuture?.let { MediaController.releaseFuture(it) }
        super.onStop()
    }
}
