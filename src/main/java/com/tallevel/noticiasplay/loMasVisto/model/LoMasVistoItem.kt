package com.tallevel.noticiasplay.loMasVisto.model

import com.tallevel.noticiasplay.objects.ArticuloBase

/**
 * One note of the feed, with the parsed article it opens.
 */
data class LoMasVistoItem(
    val titulo: String,
    val imagenUrl: String,
    val categoria: String,
    val articulo: ArticuloBase,
)
