/*
 * Pairs a name with its phone list, which starts empty, not null.
 */
package com.tallevel.noticiasplay.objects

class Dependencia {
    var nombre: String? = null
    var telefonos: List<Telefono> = emptyList()
}
