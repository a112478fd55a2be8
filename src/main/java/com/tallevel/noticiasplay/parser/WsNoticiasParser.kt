package com.tallevel.noticiasplay.parser

import android.content.Context
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import org.json.JSONObject

/**
 * Respuesta de los servicios de nota (articulo/, videolocal/, elementocxense/, liga universal):
 * un elemento con el formato de ArticuloParser. Con un tipo conocido lo deja en
 * downloadData["article"]; si no, vacia downloadData, que para quien llama significa "no es una
 * nota".
 */
class WsNoticiasParser(ctx: Context?) : JsonDownloader.JsonParser() {

    override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
        val article = jResponse?.let { ArticuloParser.build(it) }
        Log.d(TAG, "parse() article tipo: ${article?.tipo}")
        if (article == null) {
            downloadData?.clear()
            return true
        }
        downloadData?.put(KEY_ARTICLE, article)
        return true
    }

    companion object {
        private const val TAG = "WsNoticiasParser"
        private const val KEY_ARTICLE = "article"
    }
}
