package com.tallevel.noticiasplay.objects

/**
 * Mensaje al iniciar o aviso de actualizacion (config version_N).
 */
class MensajeInicio {
    var mensaje: String? = null
    var version: String? = null
    var url: String? = null
    var tipo: String? = null
    var dias: String? = null
    var mustUpdate: String? = null
    var os: Int = 0
}
