/*
 * Serializable holder for one search hit: id defaults to 0 and every text field to null.
 */
package com.tallevel.noticiasplay.objects

import java.io.Serializable

/**
 * Un resultado de busqueda.
 */
class BusquedaResultados : Serializable {
    var id: Int = 0
    var titulo: String? = null
    var resumen: String? = null
    var fecha: String? = null
    var imagenUrl: String? = null
    var url: String? = null
}
