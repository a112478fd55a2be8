/*
 * Holds one regional edition as nullable text fields, plus isSelected, which starts false.
 */
package com.tallevel.noticiasplay.objects

/**
 * Edicion regional (config indice*).
 */
class Suburbana {
    var isSelected: Boolean = false
    var tag: String? = null
    var version: String? = null
    var style: String? = null
    var group: String? = null
    var nombre: String? = null
}
