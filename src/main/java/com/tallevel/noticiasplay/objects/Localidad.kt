package com.tallevel.noticiasplay.objects

/**
 * Localidad de los telefonos de emergencia; su texto es su nombre.
 */
class Localidad {
    var nombre: String? = null
    var dependencias: List<Dependencia> = emptyList()

    override fun toString(): String = nombre ?: ""
}
