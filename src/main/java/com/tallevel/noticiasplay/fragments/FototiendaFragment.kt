/*
 * Searches the photos by text within a chosen subsection and shows the hits as a three-column grid
 * of thumbnails. onCreateView fills the spinner with the data manager's subsections, and the
 * search button passes the trimmed text and the selected subsection's id to buscar. buscar builds
 * the query URL from config and parses the response's "array" into a local list. Its callback then
 * replaces the contents of resultados and refreshes the grid and the total. The adapter and the
 * gallery launch both read resultados, and a tap opens GalleryActivity with all current results,
 * starting at the tapped one.
 */
package com.tallevel.noticiasplay.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.objects.Fototienda
import com.tallevel.noticiasplay.objects.FototiendaSuburbana
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.json.JSONObject

/**
 * Search of the social photos (fototienda) by the people in them, within one of its subsections;
 * the photos found open in GalleryActivity.
 */
class FototiendaFragment : Fragment() {

    /**
     * Starts empty, so the grid shows nothing until the first search completes.
     */
    private val resultados: MutableList<Fototienda?> = ArrayList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_fototienda, container, false)
        val dm = Utils.getDataManager(inflater.context)
        val subs: List<FototiendaSuburbana> = dm.fototiendaSubs
        val spinner = view.findViewById<Spinner>(R.id.Fototienda_spn_sub)
        // The spinner's items follow the order of subs, so selectedItemPosition indexes subs
        // directly.
        spinner.adapter = ArrayAdapter(inflater.context, android.R.layout.simple_spinner_item, subs.map { it.name })
        // With no subsections the spinner is hidden. selectedItemPosition is then -1, getOrNull
        // returns null, and the search sends an empty sub.
        spinner.visibility = if (subs.isEmpty()) View.GONE else View.VISIBLE
        val recycler = view.findViewById<RecyclerView>(R.id.Fototienda_rv)
        recycler.layoutManager = GridLayoutManager(inflater.context, COLUMNS)
        recycler.adapter = FotosAdapter()
        view.findViewById<View>(R.id.Fototienda_btn_buscar).setOnClickListener {
            // The text is trimmed, and empty text still runs a search.
            val texto = view.findViewById<EditText>(R.id.Fototienda_edt_texto).text.toString().trim()
            buscar(texto, subs.getOrNull(spinner.selectedItemPosition)?.id)
        }
        return view
    }

    private fun buscar(texto: String, idSub: String?) {
        // A detached fragment has no context, so no search runs.
        val ctx = context ?: return
        Utils.hideKeyboard(activity)
        val dm = Utils.getDataManager(ctx)
        // Uri.Builder percent-encodes each value. For example, a search for "Ana López" is sent
        // with the space and the accented letter escaped.
        val url = Uri.parse(dm.getConfig(Config.URL_FOTOTIENDATV)).buildUpon()
            .appendQueryParameter("texto", texto)
            .appendQueryParameter("sub", idSub ?: "")
            .appendQueryParameter("max", Utilities.coarseInt(dm.getConfig(Config.VAL_MAX_FOTOTIENDA), MAX_DEFAULT).toString())
            .build().toString()
        // Each search gets a fresh list that only the parser fills. resultados changes only in the
        // callback, so a search in flight leaves the shown grid alone.
        val encontrados = ArrayList<Fototienda?>()
        JsonDownloader().parser(object : JsonDownloader.JsonParser() {
            override fun parse(jResponse: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
                // A response without "array" makes the parse return false, and encontrados stays
                // empty.
                val arr = jResponse?.optJSONArray("array") ?: return false
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped; optString gives an empty
                    // string for missing keys.
                    val j = arr.optJSONObject(i) ?: continue
                    encontrados.add(Fototienda().apply {
                        personajes = j.optString("personajes")
                        pathPreview = j.optString("pathPreview")
                        tipoElemento = j.optString("tipoElemento")
                        folio = j.optString("folio")
                        thumbnailUrl = j.optString("thumbnailUrl")
                    })
                }
                return true
            }
        }).async(url) { success, _ ->
            val v = view ?: return@async
            Log.d(TAG, "buscar($texto) $success: ${encontrados.size}")
            // success is not checked, so a failed search clears the grid and shows a total of 0.
            resultados.clear()
            resultados.addAll(encontrados)
            // The whole list is replaced, so the adapter is refreshed in full.
            v.findViewById<RecyclerView>(R.id.Fototienda_rv).adapter?.notifyDataSetChanged()
            v.findViewById<TextView>(R.id.Fototienda_txt_total).text =
                getString(R.string.fototienda_total, resultados.size)
        }
    }

    private inner class FotosAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val img = ImageView(parent.context)
            // Cells are square-ish, with height equal to one column of the parent's width: a 1080
            // px wide grid gives cells 360 px high.
            img.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, parent.width / COLUMNS)
            img.scaleType = ImageView.ScaleType.CENTER_CROP
            return object : RecyclerView.ViewHolder(img) {}
        }

        override fun getItemCount(): Int = resultados.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val img = holder.itemView as ImageView
            val foto = resultados[position]
            // thumbnailUrl is preferred, with pathPreview as the fallback when it is empty; a null
            // entry loads null.
            img.load(if (Utilities.isNullorEmpty(foto?.thumbnailUrl)) foto?.pathPreview else foto?.thumbnailUrl)
            img.setOnClickListener {
                // The whole result list is converted on each tap. bindingAdapterPosition gives the
                // item's current place rather than the one it had when bound.
                GalleryActivity.open(context, Galeria(Utils.fototiendaToFoto(resultados)), holder.bindingAdapterPosition)
            }
        }
    }

    companion object {
        const val TAG = "FototiendaFragment"
        private const val COLUMNS = 3
        /**
         * Second argument given to coarseInt for the max query parameter.
         */
        private const val MAX_DEFAULT = 50

        fun newInstance(): FototiendaFragment = FototiendaFragment()
    }
}
