/*
 * Lists the non-null suggested articles with half-height images. A tap opens the article through
 * Utils.open, which gets the whole filtered list and 0.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Suggested articles shown before searching (most viewed of the module); a tap opens the article.
 */
class SugerenciasBusquedaAdapter(
    context: Context,
    private val sugerencias: MutableList<ArticuloBase?>,
    seccionModulo: Int,
    tipoFeed: Int
) : RecyclerView.Adapter<NotaViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    /**
     * filterNotNull builds a new list once, so later changes to sugerencias are not shown, and
     * positions index this list.
     */
    private val articulos = sugerencias.filterNotNull()

    override fun getItemCount(): Int = articulos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        // Halves the height from the inflated layout params; for example, 200 px becomes 100 px.
        vh.img.layoutParams.height = vh.img.layoutParams.height / 2
        return vh
    }

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val a = articulos[position]
        holder.bind(a.titulo, null, a.imagenUrl)
        holder.itemView.setOnClickListener { v -> Utils.open(v.context, a, articulos, 0) }
    }
}
