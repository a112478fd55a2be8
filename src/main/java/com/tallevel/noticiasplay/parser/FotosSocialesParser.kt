package com.tallevel.noticiasplay.parser

import android.content.Context
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parser para los json de fotografías sociales
 */
class FotosSocialesParser(context: Context) {
    /**
     * Obtiene la lista de elementos creados a partir del JSON de la entidad
     * @return Lista de elementos Galeria
     */

    val elementos: MutableList<ArticuloBase> = mutableListOf()
    private val url_base: String

    init {
        val dataMgr = Utils.getDataManager(context)
        // Read once at construction. The base is prefixed to the preview and every large photo, so
        // an empty field yields the base alone.
        url_base = dataMgr.getConfig(Config.URL_FTPREVFOTOG)
    }

    /**
     * Genera un elemento del JSON utilizando los campos especificados en las constantes respectivas
     * @param jElemento JSON a procesar
     * @return objeto Galeria
     */
    fun buildGaleriaElemento(jElemento: JSONObject): Galeria {
        return Galeria()
                .also {
                    // A missing or empty id becomes 0. A non-numeric id throws
                    // NumberFormatException, which is not caught here or in parse.
                    it.id = if ( jElemento.optString( ID ).isEmpty() ) 0 else  jElemento.optString(ID).toInt()
                    it.titulo = jElemento.optString(TITULO)
                    it.fechaPub = jElemento.optString(FECHA)
                    it.imagenUrl = url_base + jElemento.optString(URL_IMAGE)
                    it.fotos = getFotoObjects(jElemento)
                }
    }

    /**
     * Procesa el arreglo de fotografías y genera el array de estas.
     * @param jElemento JSON de la galeria de fotos
     * @return Arreglo de objetos Foto
     */
    private fun getFotoObjects(jElemento: JSONObject): Array<Foto?>? {
        val fotosJArr = jElemento.optJSONArray(FOTOS)
        var fotos: Array<Foto?>? = null
        if (fotosJArr != null) {
            // Array length matches the JSON array. Non-object entries stay null so positions line
            // up with the source, and a missing "fotos" key returns null rather than an empty
            // array.
            fotos = arrayOfNulls(fotosJArr.length())
            for (i in fotos.indices) {
                val currentFotoJ = fotosJArr.optJSONObject(i)
                if (currentFotoJ != null) {
                    fotos[i] = Foto()
                    fotos[i]?.imageUrl = url_base + currentFotoJ.optString(FOTO_GRANDE)
                    fotos[i]?.pie = currentFotoJ.optString(PIE_DE_FOTO)
                }
            }
        }
        return fotos
    }

    /**
     * JSON con el arreglo de los elementos
     * @param jsonElementos Conjunto del JSON con los elementos
     * @return true si pudo acceder al objeto, false en caso contrario
     */
    fun parse(jsonElementos: JSONArray?): Boolean {
        if (jsonElementos != null) {
            for (i in 0..<jsonElementos.length()) {
                val jElementoObj = jsonElementos.optJSONObject(i)
                // Non-object entries are skipped. elementos keeps growing across repeated parse
                // calls.
                if (jElementoObj != null) elementos.add(buildGaleriaElemento(jElementoObj))
            }
            // True even for an empty array. False only when the input is null.
            return true
        } else return false
    }

    companion object {
        private const val TAG = "FotosSocialesParser"
        private const val ID = "id"
        private const val TIPO_EVENTO = "tipodeevento"
        private const val TITULO = "titulodeevento"
        private const val URL_IMAGE = "imagenpreview"
        private const val FECHA = "fecha"
        private const val FOTOS = "fotos"
        private const val FOTO_GRANDE = "fotogrande"
        private const val FOTO_PREVIEW = "fotopreview"
        private const val PIE_DE_FOTO = "piedefoto"
        private const val PERSONAJES = "personajes"
        private const val ROTAR = "rotar"
    }
}
