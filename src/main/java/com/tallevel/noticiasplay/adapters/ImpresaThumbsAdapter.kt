package com.tallevel.noticiasplay.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ImpresaPagina

/**
 * Page thumbnails of a print edition section. The first (the cover) takes a whole row at the width
 * of a portrait column; the others take one of cols columns. Heights follow the page aspect
 * (width / height).
 */
class ImpresaThumbsAdapter(
    private val inflater: LayoutInflater,
    private var paginas: MutableList<ImpresaPagina>?,
    private var listener: OnThumbClickListener?,
    private val aspect: Float,
    private val portraitCols: Int,
    private val cols: Int
) : RecyclerView.Adapter<NotaViewHolder>() {

    fun interface OnThumbClickListener {
        fun onThumbClick(position: Int)
    }

    override fun getItemCount(): Int = paginas?.size ?: 0

    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotaViewHolder {
        val vh = NotaViewHolder.create(inflater, parent)
        val width = parent.resources.displayMetrics.widthPixels / (if (viewType == 0) portraitCols else cols)
        vh.img.layoutParams.width = width
        vh.img.layoutParams.height = (width / aspect).toInt()
        vh.itemView.setOnClickListener { v -> listener?.onThumbClick(v.tag as Int) }
        return vh
    }

    override fun onBindViewHolder(holder: NotaViewHolder, position: Int) {
        val pagina = paginas!![position]
        holder.itemView.tag = position
        holder.bind(inflater.context.getString(R.string.txt_pagina, pagina.numPag), null, pagina.thumbUrl)
    }

    fun release() {
        listener = null
        paginas = null
    }
}
