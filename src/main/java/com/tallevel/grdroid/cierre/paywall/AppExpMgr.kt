/*
 * Keeps the experiences JSON as one shared in-memory instance and as text in the cierre_exp
 * preferences. cargar rebuilds the instance from the stored text, and descargar fetches a fresh
 * document on the IO dispatcher, stores it and swaps the instance. Lookups scan one array and take
 * the first matching object, so later duplicates are ignored.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.Context
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Las experiencias de la app (get_exp_cxense), JSON:
 * {"experiencias":[{"tipo":1,"contenido":"1","periodo":30,"cantidad":5}],
 *  "contextos":[{"seccion":"30","nombre":"deportes"}]}.
 * Tipo 1 es la prueba del registrado: cantidad contenidos del tipo dado cada periodo días.
 * get() es null mientras no haya experiencias descargadas.
 */
class AppExpMgr private constructor(private val json: JSONObject) {
    class Experience(val period: Int, val quantity: Int)
    class ContextSection(val name: String?)

    /**
     * With the documented sample, getExperience(1, "1") gives period 30 and quantity 5; any other
     * tipo or contenido gives null.
     */
    fun getExperience(tipo: Int, contenido: String?): Experience? = buscar("experiencias") {
        it.optInt("tipo") == tipo && it.optString("contenido") == contenido
    }?.let { Experience(it.optInt("periodo"), it.optInt("cantidad")) }

    fun getContextSection(id: String?): ContextSection? =
        buscar("contextos") { it.optString("seccion") == id }?.let { ContextSection(it.optString("nombre")) }

    /**
     * A missing array gives null; elements are read with getJSONObject, which throws on an element
     * that is not an object.
     */
    private fun buscar(lista: String, cumple: (JSONObject) -> Boolean): JSONObject? {
        val arr = json.optJSONArray(lista) ?: return null
        return (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull(cumple)
    }

    companion object {
        private const val TAG = "AppExpMgr"

        /**
         * Volatile so an instance swapped in by the IO coroutine is seen by readers of get() on
         * other threads.
         */
        @Volatile
        private var instancia: AppExpMgr? = null

        fun get(): AppExpMgr? = instancia

        private fun prefs(ctx: Context) = ctx.getSharedPreferences("cierre_exp", Context.MODE_PRIVATE)

        internal fun cargar(ctx: Context) {
            // With no stored text this sets the instance to null, replacing any loaded before.
            instancia = prefs(ctx).getString("json", null)?.let { AppExpMgr(JSONObject(it)) }
        }

        internal fun descargar(ctx: Context, url: String?) {
            if (url.isNullOrEmpty()) return
            val app = ctx.applicationContext
            CoroutineScope(Dispatchers.IO).launch {
                val json = JSONObject()
                // downloadSyncJSON fills json in place; on failure nothing is stored and the
                // previous instance stays.
                if (Net.downloadSyncJSON(url, null, json)) {
                    prefs(app).edit().putString("json", json.toString()).apply()
                    instancia = AppExpMgr(json)
                } else Log.e(TAG, "descargar() sin experiencias: $url")
            }
        }
    }
}
