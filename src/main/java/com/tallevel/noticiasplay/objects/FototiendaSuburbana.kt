package com.tallevel.noticiasplay.objects

/**
 * Subseccion de la fototienda (config fototienda_sub_N).
 */
class FototiendaSuburbana {
    var id: String? = null
    var name: String? = null
}
