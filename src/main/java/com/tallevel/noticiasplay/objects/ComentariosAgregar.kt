package com.tallevel.noticiasplay.objects

/**
 * Respuesta al enviar un comentario: estatus "1" es aceptado; vetado y palabrotas traen el aviso.
 */
class ComentariosAgregar {
    var estatus: String? = null
    var vetado: String? = null
    var palabrotas: String? = null
}
