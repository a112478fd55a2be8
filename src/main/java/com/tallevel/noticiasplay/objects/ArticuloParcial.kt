package com.tallevel.noticiasplay.objects

/**
 * Nota conocida solo por su liga (urlArticulo), p. ej. desde una notificacion; save pide
 * guardarla en favoritos al abrirla.
 */
class ArticuloParcial : ArticuloBase() {
    var save: Boolean = false
}
