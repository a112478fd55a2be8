/*
 * Turns a JSON object holding a "localidades" array into Localidad objects, each carrying its
 * Dependencia list, each of which carries its Telefono list, and appends them to localidades.
 * parse walks the top array and hands each element down a chain of build and create helpers, one
 * per nesting level. JSONExceptions are logged and absorbed at each array level, so a bad entry
 * cuts short only the list that contains it.
 */
package com.tallevel.noticiasplay.parser

import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.objects.Dependencia
import com.tallevel.noticiasplay.objects.Localidad
import com.tallevel.noticiasplay.objects.Telefono
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class TelsJSONParser : JSONContentParser() {
    /**
     * Results build up across calls; nothing clears the list, so reusing a parser appends to
     * earlier results.
     */
    val localidades = mutableListOf<Localidad>()

    /**
     * Returns true only when every localidad was built; if one throws, those already added stay in
     * localidades and false is returned.
     */
    override fun parse(json: JSONObject): Boolean {
        var successful = false
        try {
            val jsonarray = json.getJSONArray(TAG_LOCALIDADES)
            for (i in 0 until jsonarray.length()) {
                localidades.add(buildLocalidad(jsonarray.getJSONObject(i)))
            }
            successful = true
        } catch (e: JSONException) {
            Log.w(TAG, "JE parsing TelsEmergencia " + e.message)
        }
        return successful
    }


    private fun buildLocalidad(o: JSONObject): Localidad {
        val loc = Localidad()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Each key is classified through findTag against TAGS; keys matching neither branch
            // are skipped, since the when has no else.
            when (findTag(TAGS, k)) {
                TAG_NOMBRE -> loc.nombre = o.getString(k)
                TAG_DEPENDENCIAS -> {
                    val a = o.getJSONArray(k)
                    loc.dependencias = createDependencias(a)
                }
            }
        }
        return loc
    }

    private fun createDependencias(a: JSONArray): List<Dependencia> {
        val depens = mutableListOf<Dependencia>()
        // A failure at element i ends the loop with elements 0 to i-1 kept, e.g. a malformed third
        // entry yields a two-item list.
        try {
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                depens.add(buildDependencia(o))
            }
        } catch (e: JSONException) {
            Log.w(TAG, "JE parsing TelsEmergencia " + e.message)
        }
        return depens
    }


    private fun buildDependencia(o: JSONObject): Dependencia {
        val dep = Dependencia()
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            when (findTag(TAGS, k)) {
                TAG_NOMBRE -> dep.nombre = o.getString(k)
                TAG_TELEFONOS -> {
                    val a = o.getJSONArray(k)
                    dep.telefonos = createTelefonos(a)
                }
            }
        }
        return dep
    }

    private fun createTelefonos(a: JSONArray): List<Telefono> {
        val tels = mutableListOf<Telefono>()
        try {
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                tels.add(buildTelefono(o))
            }
        } catch (e: JSONException) {
            Log.w(TAG, "JE parsing TelsEmergencia " + e.message)
        }
        return tels
    }

    private fun buildTelefono(o: JSONObject): Telefono {
        val tel = Telefono()
        // A missing "texto" resets both fields to empty strings but still returns the Telefono;
        // optString keeps an absent descripcion from throwing.
        try {
            tel.numeroTelefonico = o.getString("texto")
            tel.descripcion = o.optString("descripcion")
        } catch (e: JSONException) {
            Log.w(TAG, "JE parsing TelsEmergencia " + e.message)
            tel.numeroTelefonico = ""
            tel.descripcion = ""
        }

        return tel
    }

    companion object {
        private const val TAG = "TelsJSONParser"
        private const val TAG_LOCALIDADES = "localidades"
        private const val TAG_NOMBRE = 1
        private const val TAG_DEPENDENCIAS = 2
        private const val TAG_TELEFONOS = 2
        private val TAGS = arrayOf(TAG_LOCALIDADES, "nombre")
    }
}
