/*
 * Flattens the object under the "config" root of a configuration JSON into ContentValues rows of
 * name, value, nodegroup and persist, and appends them to the caller's list. parse walks the root
 * keys. Keys listed in jsonObjects are read as objects and sent to a helper chosen by key, while
 * any other key is stored as one string row. A shared index sets each row's nodegroup: single
 * values advance it, and rows taken from an array all use its current value. Helpers catch their
 * own JSONException and only log it, so a broken section keeps its earlier rows and parse still
 * returns true.
 */
package com.tallevel.noticiasplay.parser

import android.content.ContentValues
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import org.json.JSONException
import org.json.JSONObject

/**
 * Parsea el archivo JSON correspondiente  al nodo de configuración
 */
class ConfigParser(private val content: MutableList<ContentValues>) : JSONParser() {
    /**
     * This nodegroup counter is shared by every helper for the whole parse and is not reset
     * between calls to parse.
     */
    private var index = 0
    /**
     * These root keys are handled as nested objects. Only they reach the when below, and a root
     * key not in this list is read as a plain string.
     */
    private val jsonObjects = arrayOf("share", "lib", "controles", "vars",
            KEY_SECCIONES_EXTRAS, KEY_GRUPOS_SECCIONES,
            KEY_PROGRAMAS, KEY_MENU_DERECHO, KEY_REDES_SOCIALES,
            KEY_FOTOTIENDA_SUBS, KEY_VERSIONES, KEY_ANUNCIOS, KEY_PLECAS_CINEGUIA,
            KEY_TUTORIAL, KEY_CAT_CXENSE, "cx_widget_properties", "login")

    private val jsonArrays = arrayOf(
            KEY_ARRAY_SECCION_EXTRA,
            KEY_ARRAY_GRUPO,
            KEY_ARRAY_PROGRAMA,
            KEY_ARRAY_ADCONFIG,
            KEY_ARRAY_ELEMENTO,
            KEY_ARRAY_RED,
            KEY_ARRAY_FOTOTIENDA_SUB,
            KEY_ARRAY_MENSAJE,
            KEY_ARRAY_PLECAS
    )
    private val jsonKeys : List<String> = jsonObjects.asList()

    /**
     * Parsea un archivo JSON
     * @param json JSON a convertir a objetos
     */
    override fun parse(json: JSONObject): Boolean {
        try {
            // A missing "config" object, or a root value that cannot be read, ends parsing with
            // false. Rows already added remain in content.
            val object_root = json.getJSONObject(KEY_ROOT_ELEMENT)
            val keys = object_root.keys()
            while (keys.hasNext()) {
                val currentKey = keys.next().toString()
                if (jsonKeys.contains(currentKey)) {
                    val mObj = object_root.getJSONObject(currentKey)
                    when (currentKey) {
                        KEY_MENU_DERECHO -> parseArray(mObj, KEY_ARRAY_ELEMENTO)
                        KEY_VERSIONES -> parseArray(mObj,KEY_ARRAY_VERSION)
                        KEY_PROGRAMAS -> parseArray(mObj, KEY_ARRAY_PROGRAMA)
                        KEY_SECCIONES_EXTRAS -> parseArray(mObj, KEY_ARRAY_SECCION_EXTRA)
                        KEY_PLECAS_CINEGUIA -> parseArray(mObj, KEY_ARRAY_PLECAS)
                        KEY_ANUNCIOS -> parseAnuncios(mObj)
                        KEY_GRUPOS_SECCIONES -> parseArray(mObj, KEY_ARRAY_GRUPO)
                        "login" -> parseAuthTexts(mObj)
                        KEY_CAT_CXENSE -> parseArray(mObj, KEY_ARRAY_SITESID)
                        KEY_TUTORIAL -> parseArray(mObj, KEY_ARRAY_MENSAJE)
                        KEY_FOTOTIENDA_SUBS -> parseArray(mObj, KEY_ARRAY_FOTOTIENDA_SUB)
                        KEY_VERSIONES_SWG -> parseArray(mObj, KEY_ARRAY_SKU)
                        KEY_REDES_SOCIALES -> parseArray(mObj, KEY_ARRAY_RED)
                        else -> {
                            // Listed keys without their own branch, such as "share" or "vars",
                            // store each of their own keys as a string row with a new nodegroup.
                            val otherKeys = mObj.keys()
                            saveCustomObject(otherKeys, mObj)
                        }
                    }
                } else {
                    val jVal = object_root.getString(currentKey)
                    content.add(wrapValues(currentKey, jVal, index++))
                }
            }
            return true
        } catch (e: JSONException) {
            Log.e(TAG, "parse() ${e.message}")
            return false
        }
    }

    /**
     * Parsea los arrays values contenidos del objeto JSON  especificado para guardarlos en la BD.
     *
     *
     * Se envuelve en un `ContentValues` antes de insertarse, para lo
     * cual se obtiene primero la clave de identificación de cada valor, en la forma:
     *
     * <blockquote>key_subkey</blockquote>
     *
     * Luego para utilizarse en las consultas. Se utiliza un índice para agrupar y poder recuperar
     * todos los valores cuyo nodo origen sea común.
     *
     * @param mObj  Objeto JSON origen.
     * @param indexKey     Clave índice de cada nodo. Cada nodo debe contener esta clave:
     * `
     * <lista>
        <seccion id='1234'/>
        <seccion id='4567'/>
    </lista>
     * `
     */
    private fun parseArray(mObj: JSONObject, indexKey: String) {
        try {
            // The object must hold an array under indexKey. Otherwise the error is logged and
            // nothing from this section is stored.
            val jArray = mObj.getJSONArray(indexKey)
            for (y in 0 until jArray.length()) {
                val jsObj = jArray.getJSONObject(y)
                val attsKeys = jsObj.keys()
                while (attsKeys.hasNext()) {
                    val attKey = attsKeys.next().toString()
                    val jVal = jsObj.getString(attKey)
                    // The row name joins indexKey, "_", the position and the attribute, with
                    // nothing between the last two. For example, attribute "title" of the first
                    // "elemento" gives "elemento_0title". index is passed without being increased,
                    // so all rows of the array share one nodegroup and the counter does not move.
                    content.add(wrapValues(indexKey + '_'.toString() + y + attKey, jVal, index))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseArray() ${e.message}")
        }
    }


    /**
     * Procedimiento igual al del método `parseArray,`, pero exclusivo para guarar
     * los anuncios.
     *
     */
    private fun parseAnuncios(mObj: JSONObject) {
        try {
            val keys = mObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                // The plain values of the ads object are stored first, each with its own
                // nodegroup. ad_config is skipped here because it is an array handled below.
                if (key != KEY_ARRAY_ADCONFIG) {
                    val jVal = mObj.getString(key)
                    content.add(wrapValues(key, jVal, index++))
                }
            }
            // Without an ad_config array, the plain values already stored stay and the error is
            // logged.
            val jArray = mObj.getJSONArray(KEY_ARRAY_ADCONFIG)
            for (y in 0 until jArray.length()) {
                val jsObj = jArray.getJSONObject(y)
                val attrKeys = jsObj.keys()
                while (attrKeys.hasNext()) {
                    val attKey = attrKeys.next().toString()
                    val jVal = jsObj.getString(attKey)
                    content.add(wrapValues(
                            KEY_ARRAY_ADCONFIG + '_'.toString() + y + attKey, jVal, index))
                }
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseAnuncios() ${e.message}")
        }
    }

    private fun parseAuthTexts(mObj: JSONObject) {
        try {
            val keys = mObj.keys()
            while (keys.hasNext()) {
                val key = keys.next().toString()
                // Every key under "login" must map to an object with userType and idSuscriptor. If
                // a field is missing, the loop stops after that key's first row has been added.
                val jVal = mObj.getJSONObject(key)
                content.add(wrapValues(key, jVal.toString(), index++))
                // The second row is a reverse lookup from user type and subscriber to the key. For
                // example, key "premium" with userType 2 and idSuscriptor 7 gives a row named
                // "userType2-7" with value "premium".
                val keyId = "userType" + jVal.getString("userType") + "-" + jVal.getString("idSuscriptor")
                content.add(wrapValues(keyId, key, index++))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "parseAuthTexts() ${e.message}")
        }
    }

    private fun saveCustomObject(keys: Iterator<*>, obj: JSONObject) {
        try {
            while (keys.hasNext()) {
                // Each value is read as a string and gets its own nodegroup. The first value that
                // cannot be read ends the loop, and the rows before it are kept.
                val currentKey = keys.next() as String
                val value = obj.getString(currentKey)
                content.add(wrapValues(currentKey, value, index++))
            }
        } catch (e: JSONException) {
            Log.e(TAG, "saveCustomObject() ${e.message}")
        }
    }

    // Envuelve los valores de cada nodo en un único objeto, para agregarlo al
    // listado de todos los objetos provenientes del JSON de configuración.
    private fun wrapValues(name: String, value: String, mIndex: Int): ContentValues {
        // persist is always 0 for rows built here.
        return ContentValues(CONTENT_SIZE).apply {
            put("name", name)
            put("value", value)
            put("nodegroup", mIndex)
            put("persist", 0)
        }
    }

    companion object {
        private const val TAG = "ConfigParser"

        // Número de columnas con el que se crea el ContentValues para guardarse en la BD.
        private const val CONTENT_SIZE = 4

        //Nombres nodos
        private const val KEY_ROOT_ELEMENT = "config"
        private const val KEY_MENU_DERECHO = "rightMenu"
        private const val KEY_ARRAY_ELEMENTO = "elemento"
        private const val KEY_VERSIONES = "versiones"
        private const val KEY_ARRAY_VERSION = "version"
        private const val KEY_PROGRAMAS = "programas"
        private const val KEY_ARRAY_PROGRAMA = "programa"
        private const val KEY_SECCIONES_EXTRAS = "seccionesextras"
        private const val KEY_ARRAY_SECCION_EXTRA  = "seccion_extra"

        private const val KEY_PLECAS_CINEGUIA = "plecasAplicacion"
        private const val KEY_ARRAY_PLECAS = "plecas"
        private const val KEY_ANUNCIOS = "anuncios"
        private const val KEY_ARRAY_ADCONFIG  = "ad_config"

        private const val KEY_GRUPOS_SECCIONES = "grupos_secciones"
        private const val KEY_ARRAY_GRUPO = "grupo"

        private const val KEY_TUTORIAL = "tutorial"
        private const val KEY_ARRAY_MENSAJE  = "mensaje"

        private const val KEY_CAT_CXENSE = "cat_cxense"
        private const val KEY_ARRAY_SITESID  = "sitesid"

        private const val KEY_FOTOTIENDA_SUBS  = "fototienda_subs"
        private const val KEY_ARRAY_FOTOTIENDA_SUB  = "fototienda_sub"

        private const val KEY_VERSIONES_SWG  = "versiones_swg"
        private const val KEY_ARRAY_SKU  = "versiones_sku"

        private const val KEY_REDES_SOCIALES = "redes_soc"
        private const val KEY_ARRAY_RED = "red"
    }
}
