/*
 * Turns each state of a resource holding poll questions into an update of the view model's sondeo
 * value. On success, every question and its answers become Sondeo objects. On error, null is
 * posted. Loading only writes a log line.
 */
package com.tallevel.noticiasplay.sondeos.presentation

import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.sondeos.domain.entity.SondeoPregunta
import com.tallevel.noticiasplay.utilities.Resource

internal class SondeosPreguntasHandler(private val model: SondeosDialogoViewModel) {
    fun handle(resource: Resource<List<SondeoPregunta>>?) {
        when (resource) {
            is Resource.Success -> {
                Log.d("SondeosDialogoViewModel", "Success: ${resource.data?.size}")
                // When data is null, the map call is skipped and null is posted, the same as on
                // error. A missing question title becomes an empty string.
                model.sondeo.postValue(resource.data?.map { pregunta ->
                    val sondeos = Sondeo(pregunta.id, pregunta.titulo ?: "").apply {
                        respuesta = pregunta.respuesta
                        // Answers keep their server order. A missing answer title becomes an empty
                        // string, and missing hits count as 0.
                        respuestas = pregunta.respuestas.map { respuesta ->
                            Sondeo.Respuesta(
                                respuesta.idR,
                                respuesta.tituloR ?: "",
                                respuesta.hits?.toInt() ?: 0
                            )
                        }
                    }
                    sondeos
                })
            }
            is Resource.Error -> {
                Log.d("SondeosDialogoViewModel", "Error: Could not retrieve sondeo resource")
                model.sondeo.postValue(null)
            }
            is Resource.Loading -> {
                Log.d("SondeosDialogoViewModel", "Loading")
            }
            else -> {}
        }
    }
}
