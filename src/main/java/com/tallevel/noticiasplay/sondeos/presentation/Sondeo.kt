package com.tallevel.noticiasplay.sondeos.presentation

/** Un sondeo listo para mostrarse: respuesta es la opcion votada (0: ninguna). */
class Sondeo(val id: String, val titulo: String) {
    var respuesta: Int = 0
    var respuestas: List<Respuesta> = emptyList()

    class Respuesta(val idR: Int, val tituloR: String, val hits: Int)
}
