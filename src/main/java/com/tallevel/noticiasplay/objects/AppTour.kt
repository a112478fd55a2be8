package com.tallevel.noticiasplay.objects

/**
 * Otra app del grupo, para el recorrido de apps.
 */
class AppTour(val pkg: String?, val idapp: Int, val version: String?) {
    var nombre: String? = null
    var thumbnailUrl: String? = null
    var icono: String? = null
    var urlPlayStore: String? = null
    var urlAmazonStore: String? = null
    var urlBBStore: String? = null
    var descripcion: String? = null
    var sPackage: String? = null
}
