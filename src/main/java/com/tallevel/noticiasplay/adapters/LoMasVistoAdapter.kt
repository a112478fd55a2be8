package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.utilities.Utils

/**
 * The most viewed articles, numbered by rank: the first takes the whole row (span -1), the others
 * one column. The bottom overscroll is space below the row at the given position (-1: the last).
 */
class LoMasVistoAdapter(
    context: Context,
    tipoPortada: Int,
    private val articulos: MutableList<ArticuloBase>
) : RecyclerView.Adapter<NotaViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var bottomOverscroll = 0
    private var bottomPos = -1

    override fun getItemCount(): Int = articulos.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NotaViewHolder.create(inflater, parent)

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val a = articulos[position]
        holder.bind("${position + 1}. ${a.titulo ?: ""}", if (position == 0) a.resumen else null, a.imagenUrl)
        holder.itemView.setOnClickListener { v -> Utils.open(v.context, a, articulos, 0) }
        val p = holder.itemView.paddingLeft
        val last = if (bottomPos < 0) articulos.size - 1 else bottomPos
        holder.itemView.setPadding(p, p, p, p + if (position == last) bottomOverscroll else 0)
    }

    fun getSpan(position: Int): Int = if (position == 0) -1 else 1

    fun setBottomOverscroll(amount: Int, posicion: Int) {
        bottomOverscroll = amount
        bottomPos = posicion
        notifyDataSetChanged()
    }
}
