package com.tallevel.noticiasplay.objects

import java.io.Serializable

/**
 * Comentario de un lector sobre una nota.
 */
class Comentario : Serializable {
    var consecutivo: String? = null
    var nombre: String? = null
    var localidad: String? = null
    var fecha: String? = null
    var hora: String? = null
    var comentario: String? = null
    var tipoWSS: String? = null
}
