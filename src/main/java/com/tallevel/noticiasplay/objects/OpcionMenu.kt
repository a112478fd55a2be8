/*
 * Serializable menu option: a numeric id, default 0, and a name that starts null.
 */
package com.tallevel.noticiasplay.objects

import java.io.Serializable

class OpcionMenu : Serializable {
    var id: Int = 0
    var nombre: String? = null
}
