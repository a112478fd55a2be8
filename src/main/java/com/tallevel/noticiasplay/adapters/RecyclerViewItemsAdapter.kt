/*
 * Shows each OpcionMenu as a title-only row and sends taps to one shared listener, which reads the
 * option id from the clicked row's tag.
 */
package com.tallevel.noticiasplay.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.OpcionMenu

/**
 * List of menu options; a row's tag holds the option id for the click listener.
 */
class RecyclerViewItemsAdapter(
    private val inflater: LayoutInflater,
    private val lista: List<OpcionMenu>,
    private val listener: (View) -> Unit
) : RecyclerView.Adapter<NotaViewHolder>() {

    override fun getItemCount(): Int = lista.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        // Set once per holder; rows differ only by the tag written at bind time.
        vh.itemView.setOnClickListener(listener)
        return vh
    }

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val opcion = lista[position]
        holder.itemView.tag = opcion.id
        // No summary or image, so both of those views stay hidden.
        holder.bind(opcion.nombre, null, null)
    }
}
