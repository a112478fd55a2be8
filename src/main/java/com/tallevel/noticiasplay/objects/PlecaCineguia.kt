package com.tallevel.noticiasplay.objects

/**
 * Pleca (banner) de una portada (config plecas_N).
 */
class PlecaCineguia {
    var id: Int = 0
    var pack: String? = null
    var url: String? = null
}
