package com.tallevel.grdroid.media

import android.view.View
import com.tallevel.grdroid.R
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Player of the newspaper's own videos: a video of a program offers its newsletter.
 */
abstract class NewspaperVideoPlayer : BaseMediaActivity() {

    /**
     * Runs on Dispatchers.IO: the newsletter is offered when there is a newsletter service and the
     * video belongs to a program that does not disable it; its text is the program's name.
     */
    override fun onVideoChanged(video: Video) {
        val hasNewsletter = !Utilities.isNullorEmpty(configs?.urlNewsletter) &&
            !Utilities.isNullorEmpty(video.getIdPrograma()) && !video.disableNewsLetter()
        viewModel.hasNewsletter = hasNewsletter
        viewModel.textNewsletter = video.getPrograma()
        runOnUiThread {
            if (hasNewsletter) {
                findViewById<View>(R.id.container_newsletter_land).visibility = View.VISIBLE
            } else {
                hideNewsLetter()
            }
        }
    }

    fun hideNewsLetter() {
        viewModel.hasNewsletter = false
        findViewById<View>(R.id.container_newsletter_land).visibility = View.GONE
        findViewById<View>(R.id.container_newsletter).visibility = View.GONE
    }
}
