/*
 * Binds saved articles to grid rows, and each tap either opens the article or toggles its check.
 * updateMode flips the mode and rebinds every row so the checkboxes show or hide. checks is
 * created at the first toggle, sized to the item count at that moment, and read back by position.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.utilities.Utils

/**
 * The saved articles in a grid of cols columns. A tap opens the article; in select mode it checks
 * or unchecks it instead (checks, one per article, null until something is checked).
 */
class MiCarpetaAdapter(
    context: Context,
    private val articulos: List<ArticuloBase?>?,
    private val cols: Int
) : RecyclerView.Adapter<NotaViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var selectMode = false
    var checks: BooleanArray? = null

    fun updateMode(selectMode: Boolean) {
        this.selectMode = selectMode
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = articulos?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        // Three quarters of a column width; 1080 px over 2 cols gives 540 * 3 / 4 = 405 px.
        vh.img.layoutParams.height = parent.resources.displayMetrics.widthPixels / cols * 3 / 4
        // Only the row click toggles the state, never the box itself.
        vh.check.isClickable = false
        return vh
    }

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val a = articulos!![position]
        holder.bind(a?.titulo, null, a?.imagenUrl)
        holder.check.visibility = if (selectMode) View.VISIBLE else View.GONE
        // getOrNull leaves positions past the array, or a null array, unchecked.
        holder.check.isChecked = checks?.getOrNull(position) == true
        holder.itemView.setOnClickListener { v ->
            if (selectMode) {
                val c = checks ?: BooleanArray(itemCount).also { checks = it }
                c[position] = !c[position]
                notifyItemChanged(position)
            } else {
                Utils.open(v.context, a, articulos.filterNotNull(), 0)
            }
        }
    }
}
