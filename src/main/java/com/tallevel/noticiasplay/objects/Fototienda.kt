package com.tallevel.noticiasplay.objects

/**
 * Elemento de la fototienda; tipoElemento "20" es un video.
 */
class Fototienda {
    var personajes: String? = null
    var pathPreview: String? = null
    var tipoElemento: String? = null
    var folio: String? = null
    var thumbnailUrl: String? = null
}
