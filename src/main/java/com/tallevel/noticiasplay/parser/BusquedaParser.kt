/*
 * Fills a Busqueda from one JSON page of search results for JsonDownloader. parse copies the three
 * page counters and appends one BusquedaResultados per object in the results array; tipo only
 * shows up in the log line.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.noticiasplay.objects.Busqueda
import com.tallevel.noticiasplay.objects.BusquedaResultados
import org.json.JSONObject

/**
 * Una pagina de resultados del servicio de busqueda:
 * {"pagina","maximoDePaginas","totalDeResultados","resultados":[{id,titulo,resumen,fecha,imagen,url}]}.
 * Sin "resultados" la respuesta no es valida.
 */
class BusquedaParser(private val tipo: Int, private val busqueda: Busqueda?) : JsonDownloader.JsonParser() {

    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        // A null response, or one without the array, reports failure to the downloader.
        val arr = jResponse?.optJSONArray("resultados") ?: return false
        // With no Busqueda to fill, a page that has the array still counts as success.
        val b = busqueda ?: return true
        b.pagina = jResponse.optInt("pagina")
        b.maximoDePaginas = jResponse.optInt("maximoDePaginas")
        b.totalDeResultados = jResponse.optInt("totalDeResultados")
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // Results are appended, not replaced, so anything already in the list stays; absent
            // keys become 0 or empty strings through optInt and optString.
            b.resultados.add(BusquedaResultados().apply {
                id = o.optInt("id")
                titulo = o.optString("titulo")
                resumen = o.optString("resumen")
                fecha = o.optString("fecha")
                imagenUrl = o.optString("imagen")
                url = o.optString("url")
            })
        }
        Log.d(TAG, "parse() tipo: $tipo pagina: ${b.pagina} resultados: ${arr.length()}")
        return true
    }

    companion object {
        private const val TAG = "BusquedaParser"
    }
}
