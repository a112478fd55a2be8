/*
 * A single-method callback that hands back a dialog's answer as an integer.
 */
package com.tallevel.noticiasplay.interfaces

fun interface DialogResponseListener {
    fun response(response: Int)
}
