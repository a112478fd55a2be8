package com.tallevel.noticiasplay.objects

/**
 * Multimedia (video, audio, galeria) asociada a una pagina de la edicion impresa.
 */
class ImpresaMedia {
    var tipo: String? = null
    var titulo: String? = null
    var url: String? = null
}
