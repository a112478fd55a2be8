/*
 * Pairs a phone number with its description; both start null.
 */
package com.tallevel.noticiasplay.objects

class Telefono {
    var numeroTelefonico: String? = null
    var descripcion: String? = null
}
