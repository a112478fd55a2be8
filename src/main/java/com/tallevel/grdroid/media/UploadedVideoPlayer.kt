package com.tallevel.grdroid.media

/**
 * Player of videos uploaded by readers: no newsletter.
 */
abstract class UploadedVideoPlayer : BaseMediaActivity()
