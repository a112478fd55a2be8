package com.tallevel.grdroid.interfaces

/**
 * Listener of the library's asynchronous downloads (Net.downloadXML). Net calls, on the main
 * thread, onXMLReady(success), then notifyDownloadFinished(COMPLETED or FAILED), then
 * onDownloadObject(handler) on success or onError(cause) on failure. Implementers override only
 * what they need; onImagesReady is for callers that download images after the XML.
 */
interface DownloadListener {
    fun onXMLReady(success: Boolean) {}

    fun onImagesReady() {}

    fun notifyDownloadFinished(request: Int) {}

    fun onDownloadObject(result: Any?) {}

    fun onError(error: Any?) {}

    companion object {
        const val FAILED = 0
        const val COMPLETED = 1
    }
}
