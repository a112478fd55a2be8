package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.LoMasReciente

/**
 * Horizontal list of the latest photo events; a card's tag holds its position for the listener.
 */
class LoMasRecienteAdapter(
    ctx: Context,
    private val lista: List<LoMasReciente>,
    private val listener: (View) -> Unit
) : RecyclerView.Adapter<NotaViewHolder>() {
    private val inflater = LayoutInflater.from(ctx)

    override fun getItemCount(): Int = lista.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        // Two thirds of the screen, so the next card shows.
        vh.itemView.layoutParams.width = parent.resources.displayMetrics.widthPixels * 2 / 3
        vh.itemView.setOnClickListener(listener)
        return vh
    }

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val lmr = lista[position]
        holder.itemView.tag = position
        holder.bind(lmr.titulo, lmr.fecha, lmr.imagenPreview)
    }
}
