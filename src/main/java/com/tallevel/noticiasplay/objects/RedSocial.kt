package com.tallevel.noticiasplay.objects

/**
 * Boton de red social (config red_N).
 */
class RedSocial {
    var nombre: String? = null
    var idIcon: Int = 0
    var inApp: Int = 0
    var packageApp: String? = null
    var url: String? = null
    var iconografia: String? = null
    var andpkg: String? = null
}
