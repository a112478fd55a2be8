/*
 * Copies the article keys from the arguments into the view model, then fills a RecyclerView of
 * comments from the web service in two calls: first the total, then a single page of that size.
 * The comments live in a fragment field, so a recreated view reuses them instead of downloading
 * them again. A comment posted from the form arrives through the view model's LiveData and goes to
 * the top of the list. The companion's tryShow builds the arguments and shows the sheet.
 */
package com.tallevel.noticiasplay.comentarios

import android.app.Activity
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.ComentariosAdapter
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloOpinion
import com.tallevel.noticiasplay.objects.Comentario
import com.tallevel.noticiasplay.objects.ComentariosCantidad
import com.tallevel.noticiasplay.parser.ComentariosCantidadContentHandler
import com.tallevel.noticiasplay.parser.ComentariosContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * Bottom sheet with the readers' comments of an article and the button that opens the
 * new-comment form (NuevoComentarioFragment, which shares ViewModelComentarios).
 */
class ComentariosFragment : BottomSheetDialogFragment() {

    /**
     * Scoped to this fragment, so its values outlive a recreation of the view.
     */
    private val viewModel: ViewModelComentarios by viewModels()
    /**
     * Outlives the view: filled once by loadComentarios and grown at index 0 by posted comments.
     */
    private val comentarios = mutableListOf<Comentario>()
    private var adapter: ComentariosAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        viewModel.plaza = args.getInt(KEY_PLAZA)
        viewModel.idProducto = args.getInt(KEY_ID_PRODUCTO)
        viewModel.idElemento = args.getInt(KEY_ID_ELEMENTO)
        viewModel.tipoElemento = args.getInt(KEY_TIPO_ELEMENTO)
        // NuevoComentarioFragment's default limit is the fallback for the configured value.
        viewModel.maxCharsComment = Utilities.coarseInt(
            Utils.getDataManager(inflater.context).getConfig(Config.MAX_CHARS_COMMENTS),
            NuevoComentarioFragment.DEFAULT_MAX_CHARS_COMMENT)

        val view = inflater.inflate(R.layout.fragment_comentarios, container, false)
        val recycler = view.findViewById<RecyclerView>(R.id.Comentarios_rv)
        recycler.layoutManager = LinearLayoutManager(inflater.context)
        val ca = ComentariosAdapter(inflater, comentarios, viewModel.idElemento)
        adapter = ca
        recycler.adapter = ca
        view.findViewById<View>(R.id.Comentarios_btn_comentar).setOnClickListener {
            // Shown through the child manager, so the form belongs to this sheet.
            NuevoComentarioFragment().show(childFragmentManager, NuevoComentarioFragment.TAG)
        }
        // LiveData replays its last value to a new observer. Remembering that value lets the
        // observer skip the replay, so a comment posted before this view existed is not added a
        // second time.
        val previo = viewModel.comentarioPublicado.value
        viewModel.comentarioPublicado.observe(viewLifecycleOwner) { c ->
            if (c === previo) return@observe
            comentarios.add(0, c)
            ca.refreshData(comentarios)
            showTotal(view)
        }
        // An empty list means nothing has been loaded yet, or the last load brought nothing, so it
        // downloads. Otherwise it only shows the count of what it already holds.
        if (comentarios.isEmpty()) loadComentarios(view) else showTotal(view)
        return view
    }

    private fun showTotal(view: View) {
        // This counts the comments held in the list, loaded plus posted, not the server's total.
        view.findViewById<TextView>(R.id.Comentarios_txt_total).text =
            getString(R.string.comentarios_total, comentarios.size)
    }

    /**
     * Asks the total first, then every comment in one page (as ComentariosActivity does).
     */
    private fun loadComentarios(view: View) {
        val base = Utils.getDataManager(view.context).getConfig(Config.URL_WS_COMENTARIOS)
        // Both calls use the same query string; only the method name and the paging parameters
        // differ.
        val params = "plaza=" + viewModel.plaza + "&idproducto=" + viewModel.idProducto +
            "&tipoelemento=" + viewModel.tipoElemento + "&idelemento=" + viewModel.idElemento
        val cantidad = ComentariosCantidad()
        // With elementosXpag=0 the first call asks only for the total and returns no comments.
        Net.downloadXML(base + "TotalComentarios?" + params + "&elementosXpag=0", Xml.Encoding.UTF_8,
            ComentariosCantidadContentHandler(cantidad), object : DownloadListener {
                override fun onImagesReady() {}
                override fun onXMLReady(success: Boolean) {
                    // It stops on a failure, on zero comments, or when the view was destroyed
                    // during the download. The list stays empty, so the next view tries again.
                    if (!success || cantidad.totalComentarios == 0 || this@ComentariosFragment.view == null) {
                        Log.d(TAG, "Sin comentarios ($success)")
                        return
                    }
                    val nuevos = mutableListOf<Comentario>()
                    // The page size equals the total; for example, 37 comments give
                    // elementosXpag=37, so every comment arrives in page 1.
                    Net.downloadXML(base + "Comentarios?" + params + "&pagina=1&elementosXpag=" + cantidad.totalComentarios,
                        Xml.Encoding.UTF_8, ComentariosContentHandler(nuevos), object : DownloadListener {
                            override fun onImagesReady() {}
                            override fun onXMLReady(success: Boolean) {
                                // If the view is gone by now, the download is dropped. Otherwise
                                // the comments are appended after any that were posted in the
                                // meantime.
                                val v = this@ComentariosFragment.view ?: return
                                comentarios.addAll(nuevos)
                                adapter?.refreshData(comentarios)
                                showTotal(v)
                            }
                        })
                }
            })
    }

    companion object {
        const val TAG = "ComentariosFragment"
        private const val KEY_PLAZA = "plaza"
        private const val KEY_ID_PRODUCTO = "idProducto"
        private const val KEY_ID_ELEMENTO = "idElemento"
        private const val KEY_TIPO_ELEMENTO = "tipoElemento"

        /**
         * Shows the comments of an Articulo or ArticuloOpinion (once: a sheet already shown is
         * kept); other articles have none.
         */
        fun tryShow(articulo: ArticuloBase, activity: Activity, fm: FragmentManager) {
            // Any other kind of ArticuloBase gets a toast and no sheet.
            if (articulo !is Articulo && articulo !is ArticuloOpinion) {
                Utilities.showCustomToast(activity.getString(R.string.sin_comentarios),
                    Utils.LENGTH_SHORT, Utils.TOAST_CENTER, activity)
                return
            }
            if (fm.findFragmentByTag(TAG) != null) return
            val f = ComentariosFragment()
            f.arguments = Bundle().apply {
                putInt(KEY_PLAZA, articulo.idPlaza)
                putInt(KEY_ID_PRODUCTO, articulo.idProducto)
                // The article's own id is the idElemento of the comment queries.
                putInt(KEY_ID_ELEMENTO, articulo.id)
                putInt(KEY_TIPO_ELEMENTO, articulo.tipoElemento)
            }
            f.show(fm, TAG)
        }
    }
}
