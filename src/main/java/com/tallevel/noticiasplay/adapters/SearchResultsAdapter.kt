package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.noticiasplay.objects.BusquedaResultados
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Search results of one element type, the searched words highlighted in the titles. A null entry
 * (the last one) stands for the next page being loaded and shows a progress wheel. A tap opens the
 * result's page.
 */
class SearchResultsAdapter(
    context: Context?,
    private var resultados: MutableList<BusquedaResultados?>,
    private val tipoElemento: Int,
    private val query: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    fun swapData(lst: MutableList<BusquedaResultados?>) {
        resultados = lst
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = resultados.size

    override fun getItemViewType(position: Int): Int = if (resultados[position] == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == 0) object : RecyclerView.ViewHolder(ProgressBar(parent.context)) {}
        else NotaViewHolder.create(inflater, parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val r = resultados[position] ?: return
        val vh = holder as NotaViewHolder
        // Photo results (4, 9) are shown by their picture alone.
        vh.bind(r.titulo, if (tipoElemento == 4 || tipoElemento == 9) null else r.resumen, r.imagenUrl)
        if (query.isNotBlank()) vh.titulo.text = Utils.setBackgroundColor(query, vh.titulo.text.toString(), 0)
        vh.itemView.setOnClickListener { v: View ->
            r.url?.let { WebviewActivity.openWeb(it, v.context, r.titulo, false) }
        }
    }
}
