/*
 * Turns a JSON object holding an "array" of categories into CategoriaSeccion objects, each with
 * its list of Seccion entries, and appends them to a list the caller supplies or one created here.
 * parse walks the array and calls buildCategoriaSeccion for each entry, which calls buildSeccion
 * for each item. One counter numbers section positions across every category read by the same
 * instance.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.Seccion
import org.json.JSONException
import org.json.JSONObject

/**
 * Parser para el json de categorías y sus secciones
 */
class CategoriaSeccionParser(lstCategoriaSeccion: MutableList<CategoriaSeccion>?, private val type: Int) : JSONParser() {
    /**
     * Position counter for sections. It is never reset, so two categories of 3 and 2 sections get
     * positions 0 to 4, and positions taken by a category that later fails are not reused.
     */
    private var index = 0
    private val lstCategoriaSeccion: MutableList<CategoriaSeccion>

    init {
        // A null list is replaced by a new empty one. A list passed in is filled in place, so the
        // caller sees the results through its own reference.
        this.lstCategoriaSeccion = lstCategoriaSeccion ?: mutableListOf()
    }

    /**
     * Genera un objeto Seccion desde un JSONObject
     */
    private fun buildSeccion(jObject: JSONObject, idCateg: String): Seccion {
        val seccion = Seccion()

        // The id comes from "id", else from "idPrograma". optInt yields 0 when the value is not a
        // number.
        if (jObject.has(ID)) {
            seccion.id = jObject.optInt(ID, 0)
        } else if (jObject.has(ID_PROGRAMA)) {
            seccion.id = jObject.optInt(ID_PROGRAMA, 0)
        }

        // The feed URL is taken from seccionURL, then feedurl, then url, and is an empty string
        // when none of them exists.
        if (jObject.has(SECCION_URL)) {
            seccion.feedUrl = jObject.optString(SECCION_URL, "")
        } else if (jObject.has(FEED_URL)) {
            seccion.feedUrl = jObject.optString(FEED_URL, "")
        } else {
            seccion.feedUrl = jObject.optString(URL, "")
        }
        // This runs after the URL is set because a missing or zero id is replaced by a value
        // computed from the feed URL.
        if (seccion.id == 0) {
            seccion.id = Seccion.calculateUid(seccion.feedUrl ?: "" )
        }
        seccion.posicion = index++
        seccion.tipoPortada = jObject.optInt(TIPO_PORTADA, 0)
        seccion.nombre = jObject.optString(TITLE, "")
        seccion.txtColor = jObject.optString(TEXT_COLOR, "")
        seccion.bkgUrl = jObject.optString(BKG_URL, "")
        seccion.buscador = jObject.optInt(BUSCADOR, 0)
        seccion.tipoP = jObject.optInt(TIPO_P, 0)
        seccion.checkSum = jObject.optString(CHECKSUM, "")
        // This is the key of the owning category as "type.id", so type 1 and category 5 give
        // "1.5".
        seccion.idCateg = idCateg
        seccion.visible = true
        seccion.previewUrl = jObject.optString(PREVIEW_URL, "")
        seccion.ca = jObject.optInt(CA, 0)
        return seccion
    }

    /**
     * Genera un objeto CategoriaSeccion desde un JSONObject
     */
    private fun buildCategoriaSeccion(jObject: JSONObject): CategoriaSeccion {
        val categSeccion = CategoriaSeccion()
        // A JSONException is logged and passed on, so no partial category is returned. A missing
        // idCategoria fails the category.
        try {
            categSeccion.id = jObject.getInt(ID_CATEGORIA)

            var title = ""
            // Falls back to title2 when title is missing or empty.
            if (jObject.optString(TITLE) != "") {
                title = jObject.optString(TITLE)
            } else {
                title = jObject.optString(TITLE2)
            }

            categSeccion.nombre = title
            categSeccion.type = type
            if (jObject.has(FEED_URL)) {
                categSeccion.feedUrl = jObject.getString(FEED_URL)
            }
            if (jObject.has(TIPO_PORTADA)) {
                categSeccion.tipoPortada = jObject.getInt(TIPO_PORTADA)
            }
            if (jObject.has(ITEMS)) {
                val items = jObject.getJSONArray(ITEMS)
                val list : MutableList<Seccion> = mutableListOf()
                for (i in 0..<items.length()) {
                    val item = items.getJSONObject(i)
                    // An item that is not an object, or any JSON error while reading one, fails
                    // the whole category.
                    list.add(buildSeccion(item, "${categSeccion.type}.${categSeccion.id}"))
                }
                categSeccion.lstSecciones = list
            }
        } catch (e: JSONException) {
            Log.e(TAG, "buildCategoriaSeccion(): ${e.message}")
            throw e
        }
        return categSeccion

    }

    override fun parse(json: JSONObject): Boolean {
        var ok = true
        try {
            // A missing "array" key returns false with nothing added.
            val jArray = json.getJSONArray("array")
            for (i in 0..<jArray.length()) {
                val jObj = jArray.getJSONObject(i)
                // A category that fails is left out; the others are still read.
                try {
                    lstCategoriaSeccion.add(buildCategoriaSeccion(jObj))
                } catch (e: JSONException) {
                    // The result ends up false, but the categories that did parse stay in the
                    // list.
                    ok = false
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parse(): ${e.message}")
            return false
        }
        return ok
    }

    companion object {
        val TAG: String = "CategoriaSeccionParser"

        // Nodos Categoria Seccion
        private const val ID_CATEGORIA = "idCategoria"
        private const val TITLE = "title"
        private const val TITLE2 = "title2"
        private const val FEED_URL = "feedurl"
        private const val TIPO_PORTADA = "tipoPortada"
        private const val ITEMS = "items"
        // Nodos Seccion
        private const val ID_PROGRAMA = "idPrograma"
        private const val ID = "id"
        private const val SECCION_URL = "seccionURL"
        private const val URL = "url"
        private const val TEXT_COLOR = "textColor"
        private const val BKG_URL = "backgroundURL"
        private const val BUSCADOR = "buscador"
        private const val TIPO_P = "tipop"
        private const val CHECKSUM = "checksum"
        private const val PREVIEW_URL = "previstaURL"
        private const val CA = "ca"

    }
}
