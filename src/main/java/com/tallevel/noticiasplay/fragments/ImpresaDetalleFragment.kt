/*
 * Shows one print-edition article: title, author, date, a page image and the body text.
 * onCreateView builds a ViewModel from the article and position given to newInstance, reads both
 * back from it, inflates the layout and fills it in setView. downloadData loads the page image
 * with Coil. When it loads, setTextContent lays out the body. Plain text flows around the image;
 * HTML containing tables is split into text pieces and horizontally scrollable tables in a
 * separate container. The overScroll height sizes a spacer view, and it can be set before the view
 * exists.
 */
package com.tallevel.noticiasplay.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.LinkMovementMethod
import android.util.TypedValue.COMPLEX_UNIT_DIP
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import coil.request.ImageRequest
import coil.target.Target
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.interfaces.OnOverScrollChangedListener
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import com.tallevel.noticiasplay.utilities.HTMLCustom
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.ImpresaDetalleFragmentViewModel

class ImpresaDetalleFragment : Fragment() {

    /**
     * Set by newInstance, then replaced in restoreData by the ViewModel's copy. If it is still
     * null when the view is built, setView pops the back stack.
     */
    private var articulo: ImpresaArticulo? = null
    private var _id: Int = 0

    /**
     * Height given to the ImpresaDetalle_lyt_air spacer. It is stored here so setView can apply a
     * value that arrived before inflation.
     */
    private var overScroll: Int = 0
    val uiHandler = Handler(Looper.getMainLooper())
    // Listener is created lazily on first access and reused afterwards
    private var overScrollListenerCache: OnOverScrollChangedListener? = null
    /**
     * The first access builds the listener and caches it, so later reads return the same instance.
     * Each callback stores the amount and, only if the view exists, resizes the spacer and
     * requests a new layout.
     */
    val overScrollListener: OnOverScrollChangedListener get() = overScrollListenerCache ?: OnOverScrollChangedListener {
            overScroll = it
            view?.apply {
                findViewById<View>(R.id.ImpresaDetalle_lyt_air).apply {
                    layoutParams.height = overScroll
                    requestLayout()
                }
            }
        }.also { overScrollListenerCache = it }

    private var viewModel : ImpresaDetalleFragmentViewModel? = null

    /**
     * Unlike overScrollListener, this does not call requestLayout. If there is no view yet, only
     * the field changes, and setView applies it later.
     */
    fun setOverScroll(overScrollAmount: Int) {
        overScroll = overScrollAmount
        view?.findViewById<View>(R.id.ImpresaDetalle_lyt_air)?.apply { layoutParams.height = overScroll }
    }

    private fun setNightMode(v: View?) {
        // AppCompatDelegate.setDefaultNightMode is process-wide, so the stored preference changes
        // the theme of every activity, not just this fragment.
        AppCompatDelegate.setDefaultNightMode(if (Prefs.getNightMode(v?.context)) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
    }

    /**
     * The body HTML is shown at once as temporary text. Only after the image loads is it hidden
     * and rebuilt by setTextContent. On error or while loading, nothing else happens.
     */
    fun downloadData(v: View) {
        val imageView: ImageView = v.findViewById(R.id.ImpresaDetalle_img_pagina)
        val imgUri = articulo?.thumbnailUrl

        val tvTemporal = v.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido).apply { text = Utilities.fromHtml(articulo!!.contenido) }

        val imageLoader = Coil.imageLoader(imageView.context)
        val request = ImageRequest.Builder(imageView.context).data(imgUri).target(imageView).apply {
            // This second target call replaces the imageView target set above, so the drawable is
            // applied manually in onSuccess.
            target(object : Target {
                override fun onStart(placeholder: Drawable?) {}
                override fun onError(error: Drawable?) {}
                override fun onSuccess(result: Drawable) {
                    imageView.setImageDrawable(result)
                    // Posted, so the hide runs after this callback. setTextContent later posts the
                    // matching VISIBLE.
                    runOnUiThread { tvTemporal.visibility = View.INVISIBLE }
                    setTextContent(v)
                }
            })
        }
        imageLoader.enqueue(request.build())
    }

    /**
     * Always posts, even when called on the main thread, so the runnable runs after the current
     * message rather than immediately.
     */
    fun runOnUiThread(runnable: Runnable) {
        uiHandler.post(runnable)
    }

    private fun setView(root: View) {
        articulo?.apply {
            setNightMode(root)
            root.findViewById<TextView>(R.id.ImpresaDetalle_txt_titulo).apply { text = titulo }
            root.findViewById<TextView>(R.id.ImpresaDetalle_txt_autor).apply {
                // A null or empty author removes the view from the layout (GONE) instead of
                // leaving blank space.
                when (Utilities.isNullorEmpty(autor)) { false -> { text = autor; visibility = View.VISIBLE }
                                                         true -> { visibility = View.GONE } }
            }
            when (Utilities.isNullorEmpty(fechaHora)) { false -> { root.findViewById<TextView>(R.id.ImpresaDetalle_txt_fecha).text = fechaHora }
                                                        true -> { root.findViewById<View>(R.id.ImpresaDetalle_txt_fecha).visibility = View.GONE } }

            // The image download starts before font sizes are set. The body text is laid out again
            // only when the image callback runs.
            downloadData(root)
            updateFontSize(root)

            root.findViewById<View>(R.id.ImpresaDetalle_lyt_air).layoutParams.height = overScroll
        } ?: run {
            // With no article there is nothing to show, so the fragment removes itself.
            activity?.supportFragmentManager?.popBackStack()
        }
    }

    internal fun setTextContent(view: View) {
        // Requires non-null article content. A case-insensitive "<table" picks the table layout.
        // For example, "<p>x</p><Table>…" goes to the first branch.
        if (articulo!!.contenido!!.lowercase(Utils.LOCALE_MX).contains("<table")) {
            val cxt = view.context
            // The table build is delayed by Utils.WAIT_SHORT on the main looper and reads the
            // current font-size preference at that moment.
            Handler(Looper.getMainLooper()).postDelayed({
                val fontSize = Prefs.getFontSize(cxt)
                val list: List<TableLayout> = HTMLCustom.tableFromHtml(cxt, articulo!!.contenido, fontSize)
                val html = articulo!!.contenido!!
                val txtContent = view.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
                createViewForTable(html, list, txtContent, view, fontSize)
                runOnUiThread { view.findViewById<View>(R.id.ImpresaDetalle_txt_contenido)?.visibility = View.VISIBLE }
            }, Utils.WAIT_SHORT.toLong())
        } else {
            val txtContent = view.findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido)
            // Without tables, the stripped text is flowed next to the page image in the main
            // content view.
            Utils.flowText(view.context, Utilities.fromHtml(articulo!!.contenido).toString(), view.findViewById(R.id.ImpresaDetalle_img_pagina), txtContent)
            runOnUiThread { view.findViewById<View>(R.id.ImpresaDetalle_txt_contenido)?.visibility = View.VISIBLE }
        }
    }

    companion object {
        val KEY: String = "ImpresaArticulo_data"

        /**
         * None of this class's members read TEXT_VIEWS; updateFontSize looks up each view itself.
         */
        private val TEXT_VIEWS: IntArray = intArrayOf(
            R.id.ImpresaDetalle_txt_titulo,
            R.id.ImpresaDetalle_txt_contenido,
            R.id.ImpresaDetalle_txt_autor,
            R.id.ImpresaDetalle_txt_fecha)
        /**
         * Multipliers on the font-size preference. With a preference of 16, the title is 25.6 dip
         * and the author and date are 16 dip.
         */
        private val FNT_TITLE: Float = 1.6f
        private val FNT_AUTHOR: Float = 1.0f

        /**
         * Values are set on fields rather than in arguments. The ViewModel created in onCreateView
         * is what carries them afterwards.
         */
        fun newInstance(articulo : ImpresaArticulo?, position: Int): ImpresaDetalleFragment {
            return ImpresaDetalleFragment().apply {
                this.articulo = articulo
                this._id = position
            }
        }
    }

    private fun updateFontSize(v: View?) {
        v?.apply {
            val size = Prefs.getFontSize(context)
            findViewById<TextView>(R.id.ImpresaDetalle_txt_titulo).setTextSize(COMPLEX_UNIT_DIP, size * FNT_TITLE)
            findViewById<TextView>(R.id.ImpresaDetalle_txt_autor).setTextSize(COMPLEX_UNIT_DIP,  size * FNT_AUTHOR)
            findViewById<TextView>(R.id.ImpresaDetalle_txt_fecha).setTextSize(COMPLEX_UNIT_DIP, size * FNT_AUTHOR)
            findViewById<TextView>(R.id.ImpresaDetalle_txt_contenido).setTextSize(COMPLEX_UNIT_DIP, size)
        }
    }

    private fun initViewModel(){
        // The factory only builds a ViewModel when this fragment's store has none. Otherwise the
        // existing one, with its own article and id, is returned.
        viewModel = ViewModelProvider(this, ImpresaDetalleFragmentViewModel.Factory(articulo, _id)).get(ImpresaDetalleFragmentViewModel::class.java)
    }

    private fun restoreData(){
        // Must run after initViewModel. It overwrites both fields with the ViewModel's values.
        _id = viewModel!!.id
        articulo = viewModel!!.articulo
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The ViewModel must be ready before setView reads articulo.
        initViewModel()
        restoreData()
        val view = inflater.inflate(R.layout.fragment_ei_detalle, container, false)
        setView(view)
        return view
    }

    // Splits the HTML content at each <TABLE>...</TABLE> block, placing the text pieces and
    // the pre-built tables (in order) into the tables container.
    private fun createViewForTable(html: String, content: List<TableLayout>, ftv: TextView, vRoot: View, fontSize: Float) {
        // Index of the first table. The tables list must be in the same order as the <TABLE>
        // blocks in the HTML.
        val tableId: Int = 0
        var textBeforeTable: String?
        var textAfterTable: String? = null
        var contentWithoutTable = html
        val params = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        val index = html.indexOf("<TABLE", ignoreCase = true)
        var tablesCount: Int = tableId
        val tablesContainer = vRoot.findViewById<LinearLayout>(R.id.ImpresaDetalle_lyt_tables)
        if (index != -1) {
            textBeforeTable = html.substring(0, index)
            ftv.setTextColor(ContextCompat.getColor(vRoot.context, R.color.detail_ei_txt))

            // Leading text under 150 characters goes into its own TextView above the first table
            // and hides the flowed view. For example, an 80-character intro is moved, while a
            // 400-character one stays beside the image.
            if (textBeforeTable.length < 150) {
                val textView = TextView(vRoot.context)
                textView.setTextSize(COMPLEX_UNIT_DIP, fontSize)
                textView.setPadding(0, 0, 15, 0)
                textView.setTextColor(ContextCompat.getColor(vRoot.context, R.color.detail_ei_txt))
                textView.text = Utilities.fromHtml(textBeforeTable)

                tablesContainer.addView(textView)

                ftv.visibility = View.GONE
                // Emptied so the flowed view below gets no duplicate of the moved intro.
                textBeforeTable = ""
            }

            val horizontalScrollView = HorizontalScrollView(vRoot.context)
            horizontalScrollView.layoutParams = params
            horizontalScrollView.addView(content[tableId])
            horizontalScrollView.setPadding(0, 0, 0, 70)
            tablesContainer.addView(horizontalScrollView)
            tablesCount++

            textAfterTable = html.substring(html.indexOf("</TABLE>", ignoreCase = true) + 8)
            // With a table present, only the text before the first table is flowed around the
            // image. Without one, the whole HTML is flowed.
            contentWithoutTable = textBeforeTable
        }

        Utils.flowText(vRoot.context, Utilities.fromHtml(contentWithoutTable).toString(), vRoot.findViewById(R.id.ImpresaDetalle_img_pagina), ftv)

        // Each pass adds the text up to the next table, then that table, and then advances past
        // its end tag. The loop continues while an end tag remains, and the trailing text after
        // the last table is added once.
        if (textAfterTable != null) {
            var textAfterTable: String = textAfterTable
            do {
                val textView = TextView(vRoot.context)
                textView.setTextSize(COMPLEX_UNIT_DIP, fontSize)
                textView.setPadding(0, 0, 15, 0)
                textView.setTextColor(ContextCompat.getColor(vRoot.context, R.color.detail_ei_txt))
                textView.movementMethod = LinkMovementMethod.getInstance()

                val tableStart = textAfterTable.indexOf("<TABLE", ignoreCase = true)

                if (tableStart != -1) {
                    val textToFill = textAfterTable.substring(0, tableStart)
                    // Text without "<" is set as-is, skipping HTML parsing.
                    textView.text = if (textToFill.contains("<")) {
                        Utilities.fromHtml(textToFill)
                    } else { textToFill }

                    tablesContainer.addView(textView)

                    val horizontalScrollView = HorizontalScrollView(vRoot.context)
                    horizontalScrollView.layoutParams = params
                    // tablesCount counts the tables already placed, so it indexes the next one in
                    // the list.
                    horizontalScrollView.addView(content[tablesCount])
                    horizontalScrollView.setPadding(0, 0, 0, 70)

                    tablesContainer.addView(horizontalScrollView)
                    tablesCount++

                    textAfterTable = textAfterTable.substring(textAfterTable.indexOf("</TABLE>", ignoreCase = true) + 8)

                    // When no table follows, the remaining text becomes the last piece in the
                    // container.
                    if (!textAfterTable.contains("<TABLE", ignoreCase = true)) {
                        val textView2 = TextView(vRoot.context)
                        textView2.setTextSize(COMPLEX_UNIT_DIP, fontSize)
                        textView2.setPadding(0, 0, 15, 0)
                        textView2.setTextColor(ContextCompat.getColor(vRoot.context, R.color.detail_ei_txt))
                        textView.setTextColor(ContextCompat.getColor(vRoot.context, R.color.detail_ei_txt))
                        textView2.movementMethod = LinkMovementMethod.getInstance()

                        textView2.text = if (textAfterTable.contains("<")) {
                            Utilities.fromHtml(textAfterTable)
                        } else { textAfterTable }

                        tablesContainer.addView(textView2)
                    }
                } else {
                    // Reached when a pass finds no further table. The remaining text is shown as a
                    // single piece.
                    textView.text = if (textAfterTable.contains("<")) { Utilities.fromHtml(textAfterTable) } else { textAfterTable }
                    tablesContainer.addView(textView)
                }
            } while (textAfterTable.contains("</TABLE>", ignoreCase = true))
        }
    }
}
