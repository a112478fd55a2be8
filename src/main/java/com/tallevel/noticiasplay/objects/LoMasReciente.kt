package com.tallevel.noticiasplay.objects

/**
 * Evento de la fototienda (lo mas reciente) con sus fotos.
 */
class LoMasReciente {
    var id: Int = 0
    var titulo: String? = null
    var fecha: String? = null
    var imagenPreview: String? = null
    var fotos: List<FotoLMR>? = null

    class FotoLMR {
        var fotoGrande: String? = null
        var pieDeFoto: String? = null
    }
}
