package com.tallevel.noticiasplay.fragments

import com.tallevel.grdroid.net.JsonDownloader

/**
 * Runs on Dispatchers.IO: downloads the checksum JSON of the section front into
 * fragment.jChecksum; the fragment's checksumListener then gets the outcome on the main thread.
 */
internal fun downloadChecksumBody(url: String, fragment: PortadaFragment) {
    val downloader = JsonDownloader().parser(DownloadFromWebParser(fragment))
    downloader.mDownloadListener = fragment.checksumListener
    downloader.sync(url)
}

/**
 * Main-thread end of showAdArco: brings the list back to its first item so the arco ad, shown
 * above it, opens in full.
 */
internal fun showAdArcoMain(fragment: PortadaFragment) {
    if (fragment.isAdded && fragment.view != null) {
        fragment.mRecycler.scrollToPosition(0)
    }
}
