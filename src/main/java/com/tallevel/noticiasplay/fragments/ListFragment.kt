/*
 * Shows a vertical, divided list of menu options and reports a tapped option to a
 * MenuDialogFragmentListener. newInstance stores the options and the category in the arguments,
 * and onCreate reads them back. A tapped row's tag is treated as an option id: openSection looks
 * it up in the category's lstSecciones, or, when that list is empty, in the options themselves
 * when the category has print-edition sections. The listener must be set with
 * setMenuDialogFragmentListener, or taps do nothing.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.adapters.RecyclerViewItemsAdapter
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.OpcionMenu
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.utilities.Utils

class ListFragment : Fragment() {
    private lateinit var lista: List<OpcionMenu>
    private var categoriaSeccion: CategoriaSeccion? = null
    private var listener: MenuDialogFragment.MenuDialogFragmentListener? = null

    fun setMenuDialogFragmentListener(listener: MenuDialogFragment.MenuDialogFragmentListener?) {
        this.listener = listener
    }

    /**
     * idx is an id, not a list position; with a non-empty list and a listener set,
     * categoriaSeccion must not be null.
     */
    private fun openSection(context: Context, idx: Int) {
        if (!Utils.isNullorEmptyList(lista) && listener != null) {
            // Regular sections take precedence over print-edition ones.
            if (!Utils.isNullorEmptyList(categoriaSeccion!!.lstSecciones)) {
                val seccion = findOpcionTR(idx, categoriaSeccion!!.lstSecciones!!)
                if (seccion != null) {
                    MainActivity.getInstance()!!.sendInfostatsSeccion(context, seccion.id)
                    // Type 1 carries the section's own id and feed URL.
                    listener!!.onMenuDialogFragmentItemClick(seccion.id, seccion.feedUrl, seccion.nombre, 1)
                }
            } else if (!Utils.isNullorEmptyList(categoriaSeccion!!.seccionesEdicionImpresa)) {
                val opcionMenu = findOpcionImpresa(idx)
                if (opcionMenu != null) {
                    MainActivity.getInstance()!!.sendInfostatsSeccion(context, opcionMenu.id)
                    // Type 2 passes the category id and no URL; the option only supplies the name
                    // and the stats id.
                    listener!!.onMenuDialogFragmentItemClick(categoriaSeccion!!.id, null, opcionMenu.nombre, 2)
                }
            }
        }
    }

    private fun findOpcionTR(id: Int, opcions: List<Seccion>): Seccion? {
        // Linear search; with duplicate ids the first match wins, and no match gives null.
        for (seccion in opcions) {
            if (seccion.id == id) {
                return seccion
            }
        }
        return null
    }

    private fun findOpcionImpresa(id: Int): OpcionMenu? {
        var opcionMenu: OpcionMenu? = null
        // Same first-match search, over the options shown in the list.
        for (opcion in lista) {
            if (opcion.id == id) {
                opcionMenu = opcion
                break
            }
        }
        return opcionMenu
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // KEY_LISTA must be present; the cast to the element type is unchecked.
        lista = requireArguments().getSerializable(KEY_LISTA)!! as List<OpcionMenu>
        categoriaSeccion = requireArguments().getSerializable(KEY_CATEG) as CategoriaSeccion?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_list, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.recyclerView)
        val activity = activity
        recycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        val dividerItemDecoration = DividerItemDecoration(inflater.context, RecyclerView.VERTICAL)
        val divider = ResourcesCompat.getDrawable(resources, R.drawable.line_horizontal_accent, null)
        dividerItemDecoration.setDrawable(divider!!)
        recycler.addItemDecoration(dividerItemDecoration)
        recycler.adapter = RecyclerViewItemsAdapter(inflater, lista) { v ->
            val ctx = v.context
            // The row's tag is read as an Int and matched against option ids in openSection.
            val idx = v.tag as Int
            openSection(ctx, idx)
        }
        return view
    }

    companion object {
        const val KEY_CATEG = "keyCateg"
        const val KEY_LISTA = "lista"
        fun newInstance(lista: List<OpcionMenu>, categoriaSeccion: CategoriaSeccion?): ListFragment {
            val args = Bundle()
            args.putSerializable(KEY_CATEG, categoriaSeccion)
            // The cast throws ClassCastException unless the caller passes an ArrayList.
            args.putSerializable(KEY_LISTA, lista as ArrayList<OpcionMenu>)
            val frag = ListFragment()
            frag.arguments = args
            return frag
        }
    }
}
