/*
 * Lowercases, decomposes to NFD and strips combining marks, e.g. "Economía" becomes "economia".
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import java.text.Normalizer

fun String.normalize(): String {
    return Normalizer
        .normalize(this.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"),"")
}
