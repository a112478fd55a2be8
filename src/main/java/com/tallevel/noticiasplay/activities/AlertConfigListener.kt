/*
 * Implements both download callbacks with empty bodies, so XML and image readiness trigger
 * nothing.
 */
package com.tallevel.noticiasplay.activities

import com.tallevel.grdroid.interfaces.DownloadListener

public class AlertConfigListener : DownloadListener {
    override fun onXMLReady(haveToDownloadImages: Boolean) {}

    override fun onImagesReady() {}
}
