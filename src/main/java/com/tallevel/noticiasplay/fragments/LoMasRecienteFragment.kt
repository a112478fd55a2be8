/*
 * Shows the "Lo + reciente" title and a horizontal list of recent items fetched as JSON; tapping
 * an item opens its photos in a gallery. onCreateView starts a pulsing loading image and an
 * asynchronous download whose parser fills listaLMR. When the download ends, onDownloadData builds
 * the list on success or shows a no-connection toast. In both cases it stops and hides the loading
 * image. Nothing happens in the callback once the view is gone.
 */
package com.tallevel.noticiasplay.fragments

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.GalleryActivity
import com.tallevel.noticiasplay.adapters.LoMasRecienteAdapter
import com.tallevel.noticiasplay.objects.Foto
import com.tallevel.noticiasplay.objects.Galeria
import com.tallevel.noticiasplay.objects.LoMasReciente
import com.tallevel.noticiasplay.parser.LoMasRecienteParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class LoMasRecienteFragment : Fragment() {

    private lateinit var rvLoMasReciente: RecyclerView
    private lateinit var ivLoading: ImageView
    /**
     * The same list object is handed to the parser and later to the adapter, so the adapter shows
     * whatever the parser put into it.
     */
    private val listaLMR: List<LoMasReciente> = ArrayList()
    private var urlImg: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_lomasreciente, container, false)

        setSpannableTitle(view.findViewById(R.id.tvLoMasReciente))
        rvLoMasReciente = view.findViewById(R.id.rvLoMasReciente)
        ivLoading = view.findViewById(R.id.ivLoading)
        Utils.startAnimation(inflater.context, ivLoading, R.anim.pulse)

        // The feed URL comes from the data manager's config.
        JsonDownloader().parser(LoMasRecienteParser(listaLMR)).async(
                Utils.getDataManager(inflater.context).getConfig(Config.URL_FOTOTIENDA_LMR), { success, _ -> onDownloadData(success) })

        return view
    }

    fun onDownloadData(success: Boolean) {
        val view = view
        // The download can finish after the view is destroyed; without this check the view lookups
        // below would run on a missing view.
        if (view != null) {
            if (success) {
                // Read only on success; it becomes the prefix of every photo URL.
                urlImg = Utils.getDataManager(view.context).getConfig(Config.URL_FTPREVFOTOG)
                val adapter = LoMasRecienteAdapter(view.context, listaLMR, { v -> val position = v.tag as Int
                    // Each photo URL is urlImg followed by fotoGrande, with its caption as pie;
                    // fotos!! requires every tapped item to have a photo list.
                    val lstFotos = listaLMR[position].fotos!!.map { item -> Foto().apply { imageUrl = urlImg + item.fotoGrande }.apply { pie = item.pieDeFoto } }.toTypedArray()
                    // The gallery always opens at the first photo.
                    GalleryActivity.open(v.context, Galeria(lstFotos), 0, true) })
                rvLoMasReciente.layoutManager = LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
                rvLoMasReciente.adapter = adapter
            } else {
                Utilities.showCustomToast(getString(R.string.no_connection), Toast.LENGTH_SHORT, Utils.TOAST_CENTER, requireActivity())
            }
            // Runs on success and failure alike, so the loader never stays visible.
            Utils.stopAnimation(ivLoading)
            ivLoading.visibility = View.GONE
        }
    }

    companion object {
        fun newInstance(idPortada: Int, urlContenido: String?): LoMasRecienteFragment {
            val frg = LoMasRecienteFragment()
            val args = Bundle()
            args.putInt(KEY_ID_PORTADA, idPortada)
            args.putString(KEY_URL_CONTENIDO, urlContenido)
            frg.arguments = args
            return frg
        }

        fun newInstance(): LoMasRecienteFragment {
            return LoMasRecienteFragment()
        }

        const val KEY_ID_PORTADA = "idPortada"
        const val KEY_URL_CONTENIDO = "urlContenido"
    }

    private fun setSpannableTitle(tv: TextView) {
        val text = "Lo + reciente"
        val spannableStr = SpannableString(text)
        val red = ForegroundColorSpan(Color.RED)
        val bold = StyleSpan(Typeface.BOLD)
        // Index 5 is where "reciente" starts, so only that word is red, while the whole title is
        // bold.
        spannableStr.setSpan(red, 5, spannableStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableStr.setSpan(bold, 0, spannableStr.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv.text = spannableStr
    }
}
