package com.tallevel.grdroid.media

/**
 * What PlaybackControlsFragment reports: state is a PlaybackStateCompat.STATE_* value.
 */
class PlaybackData(val state: Int, val currentAudio: Audio?)
