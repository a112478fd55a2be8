/*
 * Fetches the current polls from the URL_SONDCONS config URL on an IO coroutine and passes the
 * outcome as a Resource to SondeosPreguntasHandler. Votes go to URL_SONDRESP and are stored
 * locally, and each poll's respuesta is filled from those stored votes. After every vote the list
 * is fetched again, so the dialog observing sondeo sees the vote and the new counts.
 */
package com.tallevel.noticiasplay.sondeos.presentation

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.sondeos.domain.entity.SondeoPregunta
import com.tallevel.noticiasplay.sondeos.domain.entity.SondeoRespuesta
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Resource
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/** Descarga los sondeos vigentes y registra los votos. */
class SondeosDialogoViewModel : ViewModel() {

    val sondeo = MutableLiveData<List<Sondeo>?>()

    private val handler = SondeosPreguntasHandler(this)

    fun cargar(ctx: Context) {
        val app = ctx.applicationContext
        // Loading is handed over on the calling thread, before the download starts.
        handler.handle(Resource.Loading<List<SondeoPregunta>>())
        viewModelScope.launch(Dispatchers.IO) { handler.handle(consultar(app)) }
    }

    /** Envia el voto, lo guarda y vuelve a cargar los sondeos (con los nuevos conteos). */
    fun votar(ctx: Context, idSondeo: String, idRespuesta: Int) {
        val app = ctx.applicationContext
        viewModelScope.launch(Dispatchers.IO) {
            val dbm = Utils.getDataManager(app)
            val url = dbm.getConfig(Config.URL_SONDRESP)
            if (!Utilities.isNullorEmpty(url)) {
                val params = "idSondeo=" + URLEncoder.encode(idSondeo, "UTF-8") + "&idRespuesta=$idRespuesta"
                // The vote is stored only when the request succeeds, but the list is reloaded
                // either way. After a failed vote the poll has no respuesta, so it stays open for
                // voting.
                if (Net.downloadSyncJSON(Utilities.addUrlParams(app, url!!) + "&" + params, null, JSONObject())) {
                    dbm.saveSondeo(app, idSondeo, idRespuesta)
                }
            }
            handler.handle(consultar(app))
        }
    }

    private fun consultar(ctx: Context): Resource<List<SondeoPregunta>> {
        val dbm = Utils.getDataManager(ctx)
        val url = dbm.getConfig(Config.URL_SONDCONS)
        val json = JSONObject()
        // A missing URL or a failed download gives an Error. A response with neither a sondeos nor
        // an array list gives a Success with no polls.
        if (Utilities.isNullorEmpty(url) || !Net.downloadSyncJSON(url, null, json)) {
            return Resource.Error("sin sondeos")
        }
        val lista = json.optJSONArray("sondeos") ?: json.optJSONArray("array") ?: JSONArray()
        // Los votos del usuario; se olvidan los de sondeos que ya no estan vigentes.
        val votos = dbm.getSondeos(ctx)
        val preguntas = (0 until lista.length()).map { i ->
            val o = lista.getJSONObject(i)
            val id = o.optString("id")
            val respuestas = o.optJSONArray("respuestas") ?: JSONArray()
            // respuesta is the stored vote for this id, or 0 when there is none; missing titles
            // stay null.
            SondeoPregunta(id, o.optString("titulo", null), votos[id] ?: 0, (0 until respuestas.length()).map { j ->
                val r = respuestas.getJSONObject(j)
                SondeoRespuesta(r.optInt("idR"), r.optString("tituloR", null), r.optString("hits", null))
            })
        }
        dbm.updateSondeos(ctx, preguntas.map { it.id })
        return Resource.Success(preguntas)
    }
}
