/*
 * A single shared object holding the current module's menu as a flat list of rows, each category
 * name followed by its sections. swapData rebuilds the rows and refreshes the RecyclerView last
 * attached with changeRecycler. That view is held weakly, so the menu does not keep a closed
 * screen alive. The selected section id is kept for highlighting. Tapping a section marks it and
 * passes it to the registered listeners.
 */
package com.tallevel.noticiasplay.nav

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.SeccionLite
import java.lang.ref.WeakReference

/**
 * Menu de secciones del modulo actual: cada categoria con sus secciones, en el RecyclerView que se
 * le de (MenuFragment, el menu lateral de ImpresaActivity). Al elegir una seccion avisa a los
 * listeners; si no hay ninguno, la abre MainActivity.
 */
object LeftMenu {

    private const val TAG = "LeftMenu"

    /** Con disable, MainActivity no abre el menu. */
    var disable = false

    /** simpleName de la actividad duena del RecyclerView actual. */
    var currentActivity: String? = null

    /**
     * -1 highlights nothing, unless a section has the id -1.
     */
    private var selected = -1
    private var renglones: List<Any> = emptyList() // String (categoria) o SeccionLite
    /**
     * Only the RecyclerView attached last is refreshed, and only while it has not been collected.
     */
    private var recycler: WeakReference<RecyclerView>? = null
    private val listeners = mutableListOf<(SeccionLite) -> Unit>()

    /**
     * Always returns this object, never null, despite the nullable type.
     */
    fun getInstance(): LeftMenu? = this

    /**
     * module and activity are only logged; only disable is kept.
     */
    fun init(module: Int, activity: Activity, disable: Boolean) {
        this.disable = disable
        Log.d(TAG, "init() module $module, ${activity.javaClass.simpleName}")
    }

    fun swapData(categorias: List<CategoriaSeccion>, module: Int, activity: Activity?) {
        Log.d(TAG, "swapData() module $module: ${categorias.size} categorias")
        // For example, category A with sections s1 and s2 followed by category B with none gives
        // the rows "A", s1, s2, "B". A null category name becomes "".
        renglones = categorias.flatMap { listOf<Any>(it.nombre ?: "") + it.lstSeccionesLite.orEmpty() }
        recycler?.get()?.adapter?.notifyDataSetChanged()
    }

    /**
     * Each call replaces the weak reference. A previously attached RecyclerView keeps its own
     * Adapter, which still reads the same shared rows but is no longer refreshed.
     */
    fun changeRecycler(ctx: Context, recyclerView: RecyclerView) {
        recycler = WeakReference(recyclerView)
        currentActivity = ctx.javaClass.simpleName
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.adapter = Adapter()
    }

    fun addListener(listener: (SeccionLite) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (SeccionLite) -> Unit) {
        listeners.remove(listener)
    }

    fun resetSelected() = changeSelected(-1)

    fun changeSelected(idSeccion: Int) {
        selected = idSeccion
        recycler?.get()?.adapter?.notifyDataSetChanged()
    }

    /**
     * Same as changeSelected: it highlights the section with this id and redraws.
     */
    fun selectSection(idSeccion: Int) = changeSelected(idSeccion)

    private fun onSeccion(s: SeccionLite) {
        changeSelected(s.id)
        // The listeners are iterated over a copy, so a listener that removes itself during the
        // call does not break the loop.
        if (listeners.isEmpty()) MainActivity.openSection(s) else listeners.toList().forEach { it(s) }
    }

    private class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private class Adapter : RecyclerView.Adapter<Holder>() {
        override fun getItemCount() = renglones.size

        /**
         * View type 1 is a section row and 0 is a category heading; onCreateViewHolder styles them
         * from this.
         */
        override fun getItemViewType(position: Int) = if (renglones[position] is SeccionLite) 1 else 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val tv = TextView(parent.context)
            tv.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // The paddings are raw pixels, not dp: sections are indented 64 and headings 32.
            tv.setPadding(if (viewType == 1) 64 else 32, 24, 32, 24)
            tv.textSize = if (viewType == 1) 16f else 13f
            if (viewType == 0) tv.setTypeface(tv.typeface, Typeface.BOLD)
            return Holder(tv)
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            when (val r = renglones[position]) {
                is SeccionLite -> {
                    holder.text.text = r.name
                    // Because holders are reused, every section row sets its background, either
                    // the grey highlight or transparent.
                    holder.text.setBackgroundColor(if (r.id == selected) 0x33888888 else Color.TRANSPARENT)
                    holder.text.setOnClickListener { onSeccion(r) }
                }
                else -> {
                    holder.text.text = r.toString().uppercase()
                    // The click listener is cleared, so a reused holder that last showed a section
                    // stops opening it.
                    holder.text.setOnClickListener(null)
                }
            }
        }
    }
}
