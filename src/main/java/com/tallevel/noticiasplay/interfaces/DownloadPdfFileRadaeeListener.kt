/*
 * A callback that receives a downloaded PDF as a Radaee Document, which may be null.
 */
package com.tallevel.noticiasplay.interfaces

import com.radaee.pdf.Document

fun interface DownloadPdfFileRadaeeListener {
    fun onPdfReady(document: Document?)
}
