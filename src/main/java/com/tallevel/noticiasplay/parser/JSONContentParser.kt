package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import java.io.File
import java.io.IOException

/**
 * Base de los parsers JSON que guardan su ultimo documento en un archivo local.
 */
abstract class JSONContentParser : JSONParser() {

    /**
     * Posicion de tag en tags sin distinguir mayusculas; tags.size cuando no esta.
     */
    protected fun findTag(tags: Array<String>, tag: String?): Int {
        val i = tags.indexOfFirst { it.equals(tag, ignoreCase = true) }
        return if (i < 0) tags.size else i
    }

    fun storeJSONToLocalFile(path: String, name: String, json: String) {
        try {
            File(path, name).writeText(json)
        } catch (e: IOException) {
            Log.w(TAG, "storeJSONToLocalFile() ${e.message}")
        }
    }

    /**
     * null cuando el archivo no existe o no se puede leer.
     */
    fun loadJSONFromLocalFile(path: String): String? = try {
        File(path).readText()
    } catch (e: IOException) {
        Log.w(TAG, "loadJSONFromLocalFile() ${e.message}")
        null
    }

    companion object {
        private const val TAG = "JSONContentParser"
    }
}
