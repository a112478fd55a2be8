package com.tallevel.noticiasplay.objects

/**
 * Pantalla del tutorial inicial (config mensaje_N).
 */
class Tutorial {
    var id: Int = 0
    var titulo: String? = null
    var texto: String? = null
}
