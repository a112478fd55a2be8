/*
 * Holds one comment total as an int, starting at 0.
 */
package com.tallevel.noticiasplay.objects

class ComentariosCantidad {
    var totalComentarios: Int = 0
}
