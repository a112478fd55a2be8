/*
 * Holds one right-menu option as mutable properties. isLibre reads libre and cannot be set itself,
 * and expOpenByDef is nullable so that an unset value stays apart from false.
 */
package com.tallevel.noticiasplay.objects

import android.graphics.drawable.Drawable

/**
 * Opcion del menu derecho (config elemento_N).
 */
class ItemMenuDerecho {
    var titulo: String? = null
    var tipo: Int = 0
    var contenido: String? = null
    var idIcon: Int = 0
    var urlIcono: String? = null
    var iconDrawable: Drawable? = null
    var posicion: Int = 0
    var libre: Boolean = false
    val isLibre: Boolean get() = libre
    var expOpenByDef: Boolean? = null
    var expModuleId: String? = null
}
