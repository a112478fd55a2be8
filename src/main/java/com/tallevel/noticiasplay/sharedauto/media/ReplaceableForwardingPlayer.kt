package com.tallevel.noticiasplay.sharedauto.media

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.Player

/**
 * The player the session exposes; it forwards every call to the service's ExoPlayer.
 */
class ReplaceableForwardingPlayer(player: Player) : ForwardingPlayer(player)
