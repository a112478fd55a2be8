/*
 * Holds the views of an item_nota row and fills them. bind converts the title and summary from
 * HTML, hides each view whose value is null or empty, and loads the image with Coil. create
 * inflates the layout without attaching it to the parent, as RecyclerView requires.
 */
package com.tallevel.noticiasplay.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R

/**
 * Row of the news lists (layout item_nota). Empty texts and images are hidden.
 */
class NotaViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    val img: ImageView = v.findViewById(R.id.itemNota_img)
    val titulo: TextView = v.findViewById(R.id.itemNota_titulo)
    val resumen: TextView = v.findViewById(R.id.itemNota_resumen)
    val check: CheckBox = v.findViewById(R.id.itemNota_check)

    fun bind(tit: String?, res: String?, imagenUrl: String?) {
        titulo.text = Utilities.fromHtml(tit)
        titulo.visibility = if (Utilities.isNullorEmpty(tit)) View.GONE else View.VISIBLE
        resumen.text = Utilities.fromHtml(res)
        resumen.visibility = if (Utilities.isNullorEmpty(res)) View.GONE else View.VISIBLE
        if (Utilities.isNullorEmpty(imagenUrl)) {
            // A request with null data replaces any request still pending on this recycled view,
            // so a previous row's image cannot land here later.
            img.load(null as String?)
            img.setImageDrawable(null)
            img.visibility = View.GONE
        } else {
            img.visibility = View.VISIBLE
            img.load(imagenUrl)
        }
    }

    companion object {
        fun create(inflater: LayoutInflater, parent: ViewGroup) =
            NotaViewHolder(inflater.inflate(R.layout.item_nota, parent, false))
    }
}
