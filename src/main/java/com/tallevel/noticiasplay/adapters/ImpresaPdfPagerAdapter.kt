package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.ImpresaSeccion

/**
 * The pages of a print edition section, each shown from its large image (the PDF SDK is not
 * available). In landscape, when the section joins its pages (double), item 0 is the cover and
 * item n shows pages 2n-1 and 2n side by side. The overscroll is space below the page for the ad.
 */
class ImpresaPdfPagerAdapter(
    private val fragment: Fragment,
    context: Context,
    seccion: ImpresaSeccion?
) : RecyclerView.Adapter<ImpresaPdfPagerAdapter.PageHolder>() {
    private var paginas: List<ImpresaPagina> = emptyList()
    private var overScroll = 0

    class PageHolder(val layout: LinearLayout) : RecyclerView.ViewHolder(layout)

    init {
        updateSection(context, seccion)
    }

    val total: Int
        get() = itemCount

    fun updateSection(context: Context, seccion: ImpresaSeccion?) {
        paginas = seccion?.paginas.orEmpty()
        doble = Screen.isLandscape(context) && seccion?.isPaginasUnidas == true
        notifyDataSetChanged()
    }

    fun setOverScroll(overScroll: Int) {
        this.overScroll = overScroll
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = if (doble && paginas.isNotEmpty()) paginas.size / 2 + 1 else paginas.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val layout = LinearLayout(parent.context)
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        repeat(2) {
            val iv = ImageView(parent.context)
            iv.scaleType = ImageView.ScaleType.FIT_CENTER
            layout.addView(iv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        }
        return PageHolder(layout)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val pags = if (!doble) listOf(paginas[position])
                   else if (position == 0) listOf(paginas[0])
                   else paginas.subList(position * 2 - 1, minOf(position * 2 + 1, paginas.size))
        for (i in 0..1) {
            val iv = holder.layout.getChildAt(i) as ImageView
            iv.visibility = if (i < pags.size) ImageView.VISIBLE else ImageView.GONE
            if (i < pags.size) iv.load(pags[i].url) { lifecycle(fragment) }
        }
        holder.layout.setPadding(0, 0, 0, overScroll)
    }

    companion object {
        private var doble = false

        @JvmStatic
        fun isDoble(): Boolean = doble
    }
}
