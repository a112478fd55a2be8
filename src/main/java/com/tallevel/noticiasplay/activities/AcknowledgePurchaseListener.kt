package com.tallevel.noticiasplay.activities

import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log

/**
 * Receives the result of registering the purchase that MainActivity acknowledges; a failed
 * registration is only logged.
 */
class AcknowledgePurchaseListener : DownloadListener {
    override fun onXMLReady(success: Boolean) {
        Log.d(TAG, "onXMLReady() registro de compra: $success")
    }

    override fun onImagesReady() {}

    companion object {
        private const val TAG = "AcknowledgePurchase"
    }
}
