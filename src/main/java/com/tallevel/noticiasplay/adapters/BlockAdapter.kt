package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.PlecaCineguia

/**
 * A section front in a grid of numCols columns: the header, the pleca, headings, galleries and the
 * first article take a whole row, the other articles one column.
 */
class BlockAdapter(
    private val numCols: Int,
    context: Context,
    nightMode: Boolean,
    idPortada: Int,
    plecas: List<PlecaCineguia>?,
    personalizeApi: PersonalizeApi?,
    infoStatsPersonalize: InfoStatsPersonalize?
) : PortadaAdapter<NotaViewHolder>(LayoutInflater.from(context), nightMode, idPortada, plecas, personalizeApi, infoStatsPersonalize) {

    override fun createHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        // One-column cards keep a 3:2 image.
        if (viewType == TYPE_NOTA) vh.img.layoutParams.height = parent.resources.displayMetrics.widthPixels / numCols * 2 / 3
        return vh
    }

    /**
     * Columns the row takes; 0 means the whole row.
     */
    fun getGroupItemSpan(position: Int): Int {
        if (position < 0 || position >= itemCount) return 0
        val type = getItemViewType(position)
        if (type != TYPE_NOTA) return 0
        return if (items.indexOfFirst { it is ArticuloBase } == position) 0 else 1
    }
}
