/*
 * Backs a list view with the dependencias list, reusing the news-note row: the dependency name is
 * the title and the summary holds its phones, one per line. Linkify then turns each number in that
 * text into a phone link.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.tallevel.noticiasplay.objects.Dependencia

/**
 * Emergency phones of a locality: one row per dependency with its numbers, which can be dialled.
 */
class TelsEmergAdapter(
    private val context: Context,
    private val inflater: LayoutInflater,
    private val dependencias: List<Dependencia>
) : BaseAdapter() {

    override fun getCount(): Int = dependencias.size

    override fun getItem(position: Int): Any = dependencias[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row keeps its holder in the view's tag, and a recycled convertView gives it back
        // from there, so each row is inflated only once.
        val vh = if (convertView == null) NotaViewHolder.create(inflater, parent).also { it.itemView.tag = it }
                 else convertView.tag as NotaViewHolder
        val dep = dependencias[position]
        // Each phone becomes "descripcion: numero", or only the number when there is no
        // description; for example "Policia" and "911" give "Policia: 911".
        val tels = dep.telefonos.joinToString("\n") { t ->
            if (t.descripcion.isNullOrEmpty()) t.numeroTelefonico ?: "" else t.descripcion + ": " + t.numeroTelefonico
        }
        vh.bind(dep.nombre, null, null)
        // The summary is made visible here, whatever bind left it as.
        vh.resumen.visibility = View.VISIBLE
        vh.resumen.text = tels
        Linkify.addLinks(vh.resumen, Linkify.PHONE_NUMBERS)
        return vh.itemView
    }
}
