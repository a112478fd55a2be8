package com.tallevel.noticiasplay.sondeos.domain.entity

/**
 * Un sondeo como lo da el servicio url_sondeosconsulta:
 * {"id","titulo","respuesta","respuestas":[{"idR","tituloR","hits"}]}; respuesta es la opcion que
 * eligio el usuario (0: ninguna).
 */
data class SondeoPregunta(
    val id: String,
    val titulo: String?,
    val respuesta: Int,
    val respuestas: List<SondeoRespuesta>,
)

data class SondeoRespuesta(val idR: Int, val tituloR: String?, val hits: String?)
