package com.tallevel.noticiasplay.fragments

import com.tallevel.grdroid.net.JsonDownloader

/**
 * Lanza un Async que comprueba por medio del checksum de la portada, si existen
 * cambios en la portada web no descargada.
 *
 * @param urlChecksum URL que retorna el checksum.
 * @param fragment PortadaFragment que descarga la portada.
 */
class PortadaFragmentDownloadFromWeb internal constructor(
    private val urlChecksum: String?,
    private val fragment: PortadaFragment
) {
    /**
     * Lanza el Async hacia el json configurado; el resultado lo recibe el
     * checksumListener del fragment.
     */
    fun execute() {
        // DownloadFromWebParser parses the response for this fragment, and
        // fragment.checksumListener receives the outcome; nothing is returned here.
        JsonDownloader().parser(
            DownloadFromWebParser(fragment)
        ).async(
            urlChecksum,
            fragment.checksumListener
        )
    }

}
