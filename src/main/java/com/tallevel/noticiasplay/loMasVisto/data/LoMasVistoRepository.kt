package com.tallevel.noticiasplay.loMasVisto.data

import android.content.Context
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.loMasVisto.model.LoMasVistoItem
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.parser.ArticuloParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

interface LoMasVistoRepository {
    /**
     * A widget url holds a small JSON whose "feedURL" is the real feed.
     */
    suspend fun getNotas(url: String, isWidget: Boolean): List<LoMasVistoItem>
}

/**
 * Reads the section feed with the same parser as the rest of the app's sections.
 */
class DefaultLoMasVistoRepository(private val context: Context) : LoMasVistoRepository {

    override suspend fun getNotas(url: String, isWidget: Boolean): List<LoMasVistoItem> = withContext(Dispatchers.IO) {
        val feedUrl = if (isWidget) JSONObject(URL(url).readText()).getString("feedURL") else url
        Log.d(TAG, "getNotas $feedUrl")
        val articulos = ArrayList<ArticuloBase>()
        ArticuloParser(context, null, articulos, null, null).parse(JSONObject(URL(feedUrl).readText()), null)
        articulos.map { LoMasVistoItem(it.titulo ?: "", it.imagenUrl ?: "", it.categoria ?: "", it) }
    }

    companion object {
        private const val TAG = "LoMasVistoRepository"
    }
}
