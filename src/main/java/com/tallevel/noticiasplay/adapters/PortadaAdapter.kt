package com.tallevel.noticiasplay.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.Anuncio
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloHeader
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.PlecaCineguia
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

/**
 * A section front: the section header (when it has a name or image), the section's pleca (banner
 * of another app), the articles and, when the profile shows ads, the in-feed ads (Anuncio): a row
 * with the dummy image until the Nexus ad of the "portadas" config loads over it
 * (AppNexusAdvertisementListener). Reader mode hides images,
 * night mode paints the rows dark. A tap opens the article with Utils.open. The top overscroll is
 * space above one row (for the arc ad), the bottom one space below one row (for the anchor ad);
 * a row position of -1 is the last row.
 */
abstract class PortadaAdapter<T : NotaViewHolder>(
    protected val inflater: LayoutInflater,
    private var nightMode: Boolean,
    private val idPortada: Int,
    plecas: List<PlecaCineguia>?,
    protected val personalizeApi: PersonalizeApi?,
    protected val infoStatsPersonalize: InfoStatsPersonalize?
) : RecyclerView.Adapter<T>() {
    private val pleca: PlecaCineguia = Utils.shouldShowPleca(plecas?.toMutableList(), idPortada)
    protected val items: MutableList<Any> = ArrayList()
    private var articulos: List<ArticuloBase> = emptyList()
    private var readerMode = false
    private var lecturaSinc = false
    private var topOverscroll = 0
    private var topPos = 0
    private var bottomOverscroll = 0
    private var bottomPos = -1
    private var onShouldRecreate: ((Boolean) -> Unit)? = null

    abstract fun createHolder(parent: ViewGroup, viewType: Int): T

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T = createHolder(parent, viewType)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is Header -> TYPE_HEADER
        is PlecaCineguia -> TYPE_PLECA
        is ArticuloHeader -> TYPE_ENCABEZADO
        is Anuncio -> TYPE_ANUNCIO
        else -> if ((item as ArticuloBase).tipo == 3) TYPE_GALERIA else TYPE_NOTA
    }

    override fun onBindViewHolder(holder: T, position: Int) {
        val item = items[position]
        val img = !readerMode
        holder.itemView.setOnClickListener(null)
        when (item) {
            is Header -> holder.bind(item.name, item.description, if (img) item.bkgUrl else null)
            is Anuncio -> bindAnuncio(holder)
            is PlecaCineguia -> {
                holder.bind(null, null, item.url)
                holder.itemView.setOnClickListener { v -> item.pack?.let { Utils.openApplication(it, v.context) } }
            }
            is ArticuloBase -> {
                val conAudio = lecturaSinc && !Utilities.isNullorEmpty(item.mp3Url)
                holder.bind(if (conAudio) "▶ " + item.titulo else item.titulo,
                    if (item is ArticuloHeader) null else item.resumen,
                    if (img && item !is ArticuloHeader) item.imagenUrl else null)
                if (item !is ArticuloHeader) {
                    holder.itemView.setOnClickListener { v -> Utils.open(v.context, item, articulos, idPortada) }
                }
            }
        }
        holder.itemView.setBackgroundColor(if (nightMode) Color.BLACK else Color.WHITE)
        val txt = if (nightMode) Color.WHITE else Color.BLACK
        holder.titulo.setTextColor(txt)
        holder.resumen.setTextColor(txt)
        val p = holder.itemView.paddingLeft
        holder.itemView.setPadding(p, p + (if (position == posicion(topPos)) topOverscroll else 0),
            p, p + (if (position == posicion(bottomPos)) bottomOverscroll else 0))
    }

    private fun bindAnuncio(holder: T) {
        val ctx = holder.itemView.context
        val container = holder.itemView as ViewGroup
        val dbm = Utils.getDataManager(ctx)
        val adc = dbm.getAdConfig(Config.AD_PORTADAS)
        holder.bind(null, null, null)
        if (holder.img.parent == null) container.addView(holder.img, 0)
        holder.img.visibility = View.VISIBLE
        holder.img.setImageResource(R.drawable.dummy)
        AdvertisementNexus.destroyNexus(container)
        if (adc.adType != 1 || !adc.hasPlacements()) return
        val nexus = AdvertisementNexus.getInstance(ctx, adc)
        // Ad rows take the whole row in both layouts, so they are banners.
        nexus.setAdvertisementListener(AppNexusAdvertisementListener(adc, ctx, container, holder.img, true, dbm, nexus, holder.img.layoutParams.height))
        container.addView(nexus)
    }

    private fun posicion(pos: Int) = if (pos < 0) items.size - 1 else pos

    fun swapData(lst: List<ArticuloBase>?, header: Header?, lecturaSinc: Boolean) {
        this.lecturaSinc = lecturaSinc
        articulos = lst.orEmpty().filter { it !is Anuncio }
        items.clear()
        if (header != null && !(Utilities.isNullorEmpty(header.name) && Utilities.isNullorEmpty(header.bkgUrl))) {
            items.add(header)
        }
        if (!Utilities.isNullorEmpty(pleca.url)) items.add(pleca)
        items.addAll(if (Utils.showAdsByUserProfile(inflater.context, Utils.ADS_APLICACION)) lst.orEmpty() else articulos)
        notifyDataSetChanged()
        // No row plays media inline, so the activity may always be recreated on rotation.
        onShouldRecreate?.invoke(true)
    }

    fun hasData(): Boolean = articulos.isNotEmpty()

    fun setReaderMode(enabled: Boolean) {
        readerMode = enabled
    }

    fun setNightMode(enabled: Boolean) {
        nightMode = enabled
    }

    fun setTopOverscroll(amount: Int, posicion: Int) {
        topOverscroll = amount
        topPos = posicion
        notifyDataSetChanged()
    }

    fun setBottomOverscroll(amount: Int, posicion: Int) {
        bottomOverscroll = amount
        bottomPos = posicion
        notifyDataSetChanged()
    }

    fun setOnShouldRecreateActivity(listener: (Boolean) -> Unit) {
        onShouldRecreate = listener
    }

    fun release() {
        onShouldRecreate = null
        items.clear()
        articulos = emptyList()
        notifyDataSetChanged()
    }

    companion object {
        const val TYPE_HEADER = 0
        const val TYPE_PLECA = 1
        const val TYPE_ENCABEZADO = 2
        const val TYPE_NOTA = 3
        const val TYPE_GALERIA = 4
        const val TYPE_ANUNCIO = 5

        /**
         * Ad patterns already shown in this run (see PortadaFragment.shouldShowArco).
         */
        val adsShowed: MutableSet<String> = HashSet()
    }
}
