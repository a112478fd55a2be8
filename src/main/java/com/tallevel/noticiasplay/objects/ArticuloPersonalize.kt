package com.tallevel.noticiasplay.objects

/**
 * Recomendacion personalizada (tipo 101); articulo guarda la nota ya descargada.
 */
class ArticuloPersonalize : ArticuloBase() {
    var url: String? = null
}
