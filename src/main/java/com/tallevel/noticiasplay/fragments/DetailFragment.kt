/*
 * Shows one article over the paywall base CierreFragment, using the arguments that getInstance
 * sets: section name, bottom padding, whether to list related articles, and their section and
 * depth. onCreateView first finds the article, either the one handed to getInstance or, after a
 * recreation, one from a surviving view model. It then fills the layout at once with muestra, or
 * downloads the full article with descarga and fills the layout when the download returns.
 * getCloseBehavior reads the same articulo field for the paywall, so the field is replaced once a
 * download completes. onResume links the audio bar's switch to the scroll padding and, outside a
 * pager, updates the toolbar buttons through the activity-scoped ViewModelOnPageChanged.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import coil.load
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.objects.Articulo
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloParcial
import com.tallevel.noticiasplay.objects.ArticuloPersonalize
import com.tallevel.noticiasplay.parser.WsNoticiasParser
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.DetailActivityViewModel
import com.tallevel.noticiasplay.viewmodels.PagerDetailFragmentViewModel
import com.tallevel.noticiasplay.viewmodels.ViewModelOnPageChanged

/**
 * One article: section, title, author, date, image and text, with its related articles (opened
 * on top in DetailActivity). The paywall shows over it when the article is closed.
 */
class DetailFragment : CierreFragment() {

    /**
     * Only getInstance, onCreateView and a completed download set it; it is null until one of them
     * does.
     */
    var articulo: ArticuloBase? = null
        private set
    /**
     * Scoped to the activity, so this fragment and the pager report the shown article through the
     * same instance.
     */
    private val viewModelOnPageChanged: ViewModelOnPageChanged by activityViewModels()

    override fun getCloseBehavior(): CloseBehavior {
        // With no article yet, the behavior is build(2) with nothing else; with one, it is
        // build(1) plus the content experience and the activity notification.
        val a = articulo ?: return CloseBehavior.build(2)
        // The content counts as open when isLibre is true, or when isLibreReg is true and
        // CloseBehavior.isRegistered(context) holds. The type and id travel as strings, and
        // DetailActivity is notified under its TAG with the same id.
        return CloseBehavior.build(1)
            .contentExperience(a.isLibre || (a.isLibreReg && CloseBehavior.isRegistered(context)),
                a.tipo.toString(), a.id.toString(), null)
            .notifyActivity(DetailActivity.TAG, a.id.toString())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Throws if the fragment was created without getInstance's bundle; every later step reads
        // its keys.
        val args = requireArguments()
        // After a recreation (night mode) the article comes back from the view model that survives it:
        // the pager's list, or the activity's article.
        articulo = articulo ?: if (args.getBoolean(KEY_EN_PAGER))
            // getOrNull gives null when the list is null or the saved position is past its end,
            // which leads to the removal below.
            ViewModelProvider(requireParentFragment())[PagerDetailFragmentViewModel::class.java].lstArticulos?.getOrNull(args.getInt(KEY_POSITION))
        else ViewModelProvider(requireActivity())[DetailActivityViewModel::class.java].articulo
        val a = articulo ?: run {
            // Neither getInstance nor a surviving view model handed an article in: nothing to show.
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            // A null view leaves the fragment with nothing drawn. The removal allows state loss so
            // it cannot throw if state was already saved.
            return null
        }
        val view = inflater.inflate(R.layout.fragment_detail, container, false)
        val url = a.urlArticulo
        // An article handed over by its address (push, deep link, widget) is downloaded whole first.
        if ((a is ArticuloParcial || a is ArticuloPersonalize) && !Utilities.isNullorEmpty(url)) descarga(url)
        else muestra(view, a)
        // The paywall view is set up on both paths, so for a download it is already in place
        // before the text arrives.
        createWebviewCierre(view, true)
        return view
    }

    private fun descarga(url: String) {
        JsonDownloader().parser(WsNoticiasParser(context)).async(url) { _, data ->
            val completo = data?.get("article") as ArticuloBase?
            val v = view ?: return@async
            if (completo == null) {
                // Nothing is shown if the download fails, so the reader gets an error toast and
                // the activity closes.
                Utilities.showCustomToast(getString(R.string.msg_error), Toast.LENGTH_SHORT, Utils.TOAST_CENTER, activity)
                activity?.finish()
                return@async
            }
            // Stored before anything else so that getCloseBehavior and onResume see the full
            // article rather than the partial one.
            articulo = completo
            muestra(v, completo)
            // As DetailActivity.openArticle does for an article loaded by its URL.
            if (isResumed) {
                (activity as? DetailActivity)?.setupAudioPlaylist(completo)
                viewModelOnPageChanged.updateButtons(completo)
            }
            // Only a successful download reaches this call; the direct path through onCreateView
            // does not call it here.
            setLoaded(true)
        }
    }

    /**
     * Fills every view from the article and the arguments. It runs once per view, either from
     * onCreateView or from the download callback.
     */
    private fun muestra(view: View, a: ArticuloBase) {
        val args = requireArguments()
        view.findViewById<TextView>(R.id.Detail_txt_seccion).text = args.getString(KEY_NOMBRE_SECCION)
        // tituloDetalle wins; an empty or null tituloDetalle falls back to titulo.
        view.findViewById<TextView>(R.id.Detail_txt_titulo).text =
            if (Utilities.isNullorEmpty(a.tituloDetalle)) a.titulo else a.tituloDetalle
        setText(view.findViewById(R.id.Detail_txt_autor), a.autor)
        // fechaHora is preferred. If both fechaHora and fechaPub are null, setText hides the date
        // view.
        setText(view.findViewById(R.id.Detail_txt_fecha), a.fechaHora ?: a.fechaPub)
        val img = view.findViewById<ImageView>(R.id.Detail_img)
        if (Utilities.isNullorEmpty(a.imagenUrl)) img.visibility = View.GONE else img.load(a.imagenUrl)
        // The full text is preferred, with resumen as the fallback when texto is null or empty.
        // The chosen text is parsed as HTML, and LinkMovementMethod makes its links clickable.
        val texto = if (Utilities.isNullorEmpty(a.texto)) a.resumen else a.texto
        view.findViewById<TextView>(R.id.Detail_txt_texto).apply {
            text = Utilities.fromHtml(texto)
            movementMethod = LinkMovementMethod.getInstance()
        }

        val scroll = view.findViewById<NestedScrollView>(R.id.Detail_scroll)
        // onResume's switch listener recomputes this padding from the same argument plus the bar
        // height, so the two must stay in step.
        scroll.setPadding(0, 0, 0, args.getInt(KEY_OVERSCROLL))
        // Related articles are listed only when the argument asks for them and the article is a
        // full Articulo.
        if (args.getBoolean(KEY_RELACIONADAS) && a is Articulo) addRelacionadas(view, a)
        // Applied after the texts are set, using the size saved in Prefs.
        updateFontSize(Prefs.getFontSize(view.context), view)
    }

    private fun setText(tv: TextView, text: String?) {
        // When the text is null or empty the view is hidden; otherwise the text is set.
        if (Utilities.isNullorEmpty(text)) tv.visibility = View.GONE else tv.text = text
    }

    private fun addRelacionadas(view: View, a: Articulo) {
        // A null list adds nothing, and the container keeps the visibility its layout gives it.
        val relacionadas: List<ArticuloBase> = a.articulosRelacionadosList ?: return
        val lyt = view.findViewById<LinearLayout>(R.id.Detail_lyt_relacionadas)
        val args = requireArguments()
        // The activity receives the whole list and the tapped index i, so it knows which related
        // article was chosen among them.
        relacionadas.forEachIndexed { i, rel ->
            val tv = TextView(view.context)
            tv.text = rel.titulo
            // These values are raw pixels, not dp.
            tv.setPadding(0, 16, 0, 16)
            tv.setOnClickListener {
                (activity as? DetailActivity)?.openOnTop(relacionadas, i,
                    args.getInt(KEY_ID_SECCION), args.getInt(KEY_DEPTH_LEVEL))
            }
            lyt.addView(tv)
        }
        // An empty list hides the container.
        lyt.visibility = if (relacionadas.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity is DetailActivity) {
            // The audio bar covers the end of the text while it shows.
            activity.setSwitchListener { show ->
                view?.findViewById<View>(R.id.Detail_scroll)?.let {
                    // Example: with overScroll 120 px and actionbar_size 150 px, the bottom
                    // padding is 270 while the bar shows and 120 after it hides.
                    val extra = if (show) resources.getDimensionPixelSize(R.dimen.actionbar_size) else 0
                    it.setPadding(0, 0, 0, requireArguments().getInt(KEY_OVERSCROLL) + extra)
                }
            }
            // In a pager, PagerDetailFragment reports the page; a lone article updates the
            // toolbar itself.
            if (!requireArguments().getBoolean(KEY_EN_PAGER)) viewModelOnPageChanged.updateButtons(articulo)
        }
    }

    /**
     * Does nothing when the fragment has no view; the private overload does the work.
     */
    fun updateFontSize(size: Float) {
        view?.let { updateFontSize(size, it) }
    }

    private fun updateFontSize(size: Float, v: View) {
        // The title is scaled by FNT_TITLE, so a size of 16 gives a title of 25.6 and body text of
        // 16. Both use dip, so the system font scale is not applied.
        v.findViewById<TextView>(R.id.Detail_txt_titulo).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size * FNT_TITLE)
        v.findViewById<TextView>(R.id.Detail_txt_texto).setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
    }

    companion object {
        private const val KEY_POSITION = "position"
        private const val KEY_DEPTH_LEVEL = "depthLevel"
        private const val KEY_ID_SECCION = "idSeccion"
        private const val KEY_NOMBRE_SECCION = "nombreSeccion"
        private const val KEY_EN_PAGER = "enPager"
        private const val KEY_RELACIONADAS = "relacionadas"
        private const val KEY_OVERSCROLL = "overScroll"
        /**
         * Ratio of the title's size to the body text's size.
         */
        private const val FNT_TITLE = 1.6f

        /**
         * @param enPager shown inside PagerDetailFragment, which reports the page shown
         * @param relacionadas lists the related articles, opened one level deeper
         * @param overScroll space left under the text (px)
         */
        fun getInstance(articulo: ArticuloBase, position: Int, depthLevel: Int, idSeccion: Int,
                        nombreSeccion: String?, enPager: Boolean, relacionadas: Boolean,
                        overScroll: Int): DetailFragment {
            return DetailFragment().apply {
                // The article is kept in a field, not in the Bundle, so a recreation loses it.
                // onCreateView then recovers it from a view model through the KEY_EN_PAGER and
                // KEY_POSITION arguments.
                this.articulo = articulo
                arguments = Bundle().apply {
                    putInt(KEY_POSITION, position)
                    putInt(KEY_DEPTH_LEVEL, depthLevel)
                    putInt(KEY_ID_SECCION, idSeccion)
                    putString(KEY_NOMBRE_SECCION, nombreSeccion)
                    putBoolean(KEY_EN_PAGER, enPager)
                    putBoolean(KEY_RELACIONADAS, relacionadas)
                    putInt(KEY_OVERSCROLL, overScroll)
                }
            }
        }
    }
}
