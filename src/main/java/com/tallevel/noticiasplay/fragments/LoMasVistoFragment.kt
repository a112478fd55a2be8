/*
 * Downloads a JSON article feed, shows the parsed articles in a grid RecyclerView, and shows a
 * bottom advertisement that slides in while the action bar menu is hidden and slides out while it
 * is shown. onCreate reads the arguments, onCreateView starts the download, and the download
 * callback calls onDownloadData, which builds the list through initViews, stops the loading pulse
 * and sends stats hits. In widget mode a first download fetches a JSON whose FEED_URL key holds
 * the address of the real feed, and a second download parses that feed. ArticuloParser fills
 * articulos, header, adConfigs and is3, which the adapters, the ad lookup and the stats calls then
 * read. menuListener, closeListener and the ad callbacks share menuVisible, noAd, adHeight and
 * lastAdTimestamp.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.LoMasVistoAdapter
import com.tallevel.noticiasplay.adapters.PortadaAdapter
import com.tallevel.noticiasplay.adapters.PortadaListAdapter
import com.tallevel.noticiasplay.client.CustomWebViewClient
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.widget.WidgetConfigurationActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Fragment para mostrar Lo más Visto.
 */
class LoMasVistoFragment : Fragment() {

    /**
     * Address for the first download; in widget mode it points to a JSON that holds the feed's
     * address rather than the feed itself.
     */
    private var feedUrl: String? = null
    private var idPortada = 0
    /**
     * Used only in widget mode: built in onCreateView and given data in initViews.
     */
    private lateinit var mNewsAdapter: PortadaAdapter<*>
    /**
     * Filled in place by ArticuloParser and then handed to whichever adapter initViews builds, so
     * the same list instance must stay in use.
     */
    private val articulos: MutableList<ArticuloBase> = ArrayList()
    /**
     * Receives stats data from the parser; its idFp and fechaPub are sent in onDownloadData.
     */
    private val `is3`: Infostats3 = Infostats3()
    /**
     * Passed to LoMasVistoAdapter as is; nothing in this class changes it from 0.
     */
    private var tipoPortada = 0
    /**
     * Filled by the parser; its urlCanonica is the page URL sent in the Cxense hit.
     */
    private val header: Header = Header()
    /**
     * Legacy ad height in pixels, set in refreshView as the HTML height times screen density;
     * menuListener reuses it as bottom overscroll when the ad is recent.
     */
    private var adHeight = 0
    /**
     * Set once the user closes the ad; from then on showAdvertisement leaves the container alone
     * for this fragment instance.
     */
    private var noAd = false
    /**
     * Time of the last legacy ad refresh; starts at 0, so the first menu hide always downloads an
     * ad.
     */
    private var lastAdTimestamp: Long = 0
    /**
     * Ad positions parsed from the feed, searched by getAdConfig.
     */
    private val adConfigs: MutableList<AdConfig> = ArrayList()
    private lateinit var ivLoading: ImageView
    /**
     * Set only outside widget mode; while it is null the span lookup gives every item one column
     * and setAdapterOverScroll does nothing.
     */
    private var mAdapter: LoMasVistoAdapter? = null
    private var isWidget = false
    private var nombreSeccion: String? = null
    private var widgetId: String? = null
    /**
     * The ad belongs on screen while the menu is hidden, which is why callers pass !menuVisible to
     * showAdvertisement.
     */
    private var menuVisible = true
    private var personalizeApi: PersonalizeApi? = null
    private var infoStatsPersonalize: InfoStatsPersonalize? = null

    /**
     * Public so a host can register it with the ActionBar. On hide, if more than 3000 ms passed
     * since the last refresh a new ad is downloaded; e.g. a refresh 5000 ms ago triggers a
     * download, one 1000 ms ago only reapplies adHeight and slides the current ad in. On show, the
     * ad slides out.
     */
    val menuListener: ActionBar.OnMenuVisibilityListener =
        ActionBar.OnMenuVisibilityListener { isVisible ->
            menuVisible = isVisible
            if (!menuVisible) {
                if (System.currentTimeMillis() - lastAdTimestamp > 3000) {
                    // view is the fragment's root view; downloadAdvertisement returns at once when
                    // it is null.
                    downloadAdvertisement(view)
                } else {
                    setAdapterOverScroll(adHeight)
                    showAdvertisement(true)
                }
            } else showAdvertisement(false)
        }

    /**
     * Missing arguments fall back to Bundle defaults: null strings, 0 for idPortada and false for
     * the widget flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            feedUrl = it.getString(KEY_URL_CONTENIDO)
            idPortada = it.getInt(KEY_ID_PORTADA)
            nombreSeccion = it.getString(KEY_NOMBRE_SECCION)
            isWidget = it.getBoolean(KEY_ISWIDGET)
        }

        // requireContext throws if the fragment is not attached, and both URL lookups must return
        // non-null for the !! to pass.
        personalizeApi = PersonalizeApi(
            requireContext(),
            Utils.getDataManager(requireContext())
                .getConfig(Config.URL_PERSONALIZE_PUT_EVENTO, "")!!,
            Utils.getDataManager(requireContext())
                .getConfig(Config.URL_PERSONALIZE_GET_RECOMENDACION, "")!!,
            getString(R.string.plazadesc),
            getString(R.string.idgrupo),
            "4.0",
            Build.VERSION.RELEASE
        )
        infoStatsPersonalize = InfoStatsPersonalize()
    }

    /**
     * Returns a view that only shows the pulsing loading image; the list is set up later, when the
     * download callback reaches onDownloadData.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView: View = inflater.inflate(R.layout.fragment_lo_mas_visto, container, false)
        ivLoading = rootView.findViewById(R.id.ivLoading)
        val context: Context = inflater.context
        // Night mode is on when the setting is "1", and "1" is also the default, so a missing
        // setting turns it on.
        val modoNocturno =
            Utils.getDataManager(context).getConfig(Config.MODO_NOCTURNO, "1") == "1"

        val plecas = Utils.getDataManager(activity).getPlecasAplicacion()

        // Built in both modes, but initViews only attaches it in widget mode.
        mNewsAdapter = PortadaListAdapter(
            inflater,
            modoNocturno,
            idPortada,
            plecas,
            personalizeApi,
            infoStatsPersonalize
        )

        if (isWidget) {

            // El feed del widget trae la URL real del contenido en la llave FEED_URL
            val feedJson = Ref.ObjectRef<JSONObject>()
            feedJson.element = JSONObject()
            JsonDownloader().parser(
                object : JsonDownloader.JsonParser() {
                    override fun parse(json: JSONObject?, downloadData: MutableMap<String, Any>?): Boolean {
                        // A null JSON makes parse return false; a non-null one is kept for the
                        // completion callback.
                        feedJson.element = json ?: return false
                        return true
                    }
                }
            ).async(feedUrl, { success, _ ->
                if (success) {
                    try {
                        // getString throws when the key is missing; the catch only logs, so
                        // onDownloadData is not reached on that path.
                        val feedUrlString: String = feedJson.element!!.getString(FEED_URL)
                        // The second download parses the real feed into the shared lists and then
                        // reports through onDownloadData.
                        JsonDownloader().parser(
                            ArticuloParser(
                                context,
                                `is3`,
                                articulos,
                                header,
                                adConfigs,
                                idPortada
                            )
                        ).async(feedUrlString, { success, _ ->
                            onDownloadData(
                                success
                            )
                        })
                    } catch (e: Exception) {
                        Log.e(TAG, e.message)
                    }
                }
            })
        } else {
            // Outside widget mode a single download of feedUrl is parsed directly.
            JsonDownloader()
                .parser(ArticuloParser(context, `is3`, articulos, header, adConfigs, idPortada))
                .async(feedUrl, { success, _ ->
                    onDownloadData(
                        success
                    )
                })
        }
        // The pulse keeps running until onDownloadData stops it.
        Utils.startAnimation(context, ivLoading, R.anim.pulse)
        return rootView
    }

    /**
     * Runs before super.onDestroyView, while view still returns the root, so any nexus ad in the
     * container can be destroyed.
     */
    override fun onDestroyView() {
        view?.let {
            AdvertisementNexus.destroyNexus(it.findViewById<ViewGroup>(R.id.Portada_lyt_adContainer))
        }
        super.onDestroyView()
    }

    /**
     * Called only after a successful download, when articulos is already filled.
     */
    private fun initViews(rootView: View?) {
        if (rootView == null) return
        val context: Context = rootView.context
        val db = Utils.getDataManager(rootView.context)
        var spans = getNumberOfColumns(context)
        rootView.findViewById<View>(R.id.flContainer)
            .setBackgroundColor(ContextCompat.getColor(context, R.color.frag_bkg_gray))
        val rvList: RecyclerView = rootView.findViewById(R.id.rvLoMasVisto)
        val mLayoutManager = GridLayoutManager(context, spans)
        // The span per item comes from the adapter; a negative span means a full row, so with 3
        // columns an item reporting -1 takes 3.
        mLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                var i = 1
                if (mAdapter != null) {
                    i = mAdapter!!.getSpan(position)
                    if (i < 0) i = spans
                }
                return i
            }
        }
        mLayoutManager.spanCount = spans
        rvList.layoutManager = mLayoutManager

        // isPlay is true when idPortada equals the configured ID_PORTADA_PLAY, read with coarseInt
        // and a -1 default.
        if (isWidget) {
            val isPlay =
                idPortada == Utilities.coarseInt(db.getConfig(Config.ID_PORTADA_PLAY), -1)
            // The widget adapter receives a fresh Header, not the parsed one in the field.
            val header = Header()

            mNewsAdapter.swapData(articulos, header, isPlay)
            rvList.adapter = mNewsAdapter
        } else {
            // Assigning mAdapter here also enables the span lookup and setAdapterOverScroll.
            mAdapter = LoMasVistoAdapter(context, tipoPortada, articulos)
            rvList.adapter = mAdapter!!
        }
    }

    /**
     * Picks the column count from the screen; a null context gives 1 column.
     */
    private fun getNumberOfColumns(c: Context?): Int {
        val spans: Int
        if (c == null) return 1
        val realWidth = Screen.getRealWidth(c)
        val width = Screen.getWidth(c)
        // Real width differing from app width means the app shares the screen with another pane.
        val has2Panes = realWidth != width
        // With integer division, real width 2000 and app width 900 give 1000 > 900, so the app is
        // stretched and gets 1 column; app width 1200 gives 2 columns.
        val isStretched = has2Panes && realWidth / 2 > width
        val isTablet = Screen.isTablet(c)
        val isPortrait = Screen.isPortrait(c)
        val isLandscape = Screen.isLandscape(c)
        spans =
            if (isStretched) 1 else if (has2Panes) 2 else if (isTablet && isLandscape) 3 else if (isTablet && isPortrait || !isTablet && isLandscape) 2 else 1
        return spans
    }

    private fun getAdConfig(name: String?): AdConfig? {
        // Null when the name is empty or no ad positions were parsed.
        if (Utilities.isNullorEmpty(name) || Utils.isNullorEmptyList(adConfigs)) return null
        for (adConfig: AdConfig in adConfigs) {
            // Matching ignores case and the first matching position wins.
            if (name.equals(adConfig.posicion, true)) return adConfig
        }
        return null
    }

    /**
     * Carga el anuncio a mostrar en la sección.
     * @param view The Lo Más visto's root view.
     */
    private fun downloadAdvertisement(view: View?) {
        // The profile check for ads runs before anything else and ends the method when it says no.
        if (!Utils.showAdsByUserProfile(activity, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios LMV!")
            return
        }

        if (view == null) return
        val context = view.context
        val db = Utils.getDataManager(context)
        // Only an AD_EMEGERGENTE position listed by the feed leads to an ad; its index and type
        // select the full config stored under AD_PORTADAS.
        val emergentConfig = getAdConfig(Config.AD_EMEGERGENTE)
        if (emergentConfig != null) {
            val adConfig = db.getAdConfig(
                emergentConfig.arrNexusIndex,
                null,
                emergentConfig.adType,
                0,
                Config.AD_PORTADAS
            )
            Log.i(TAG, "AdType: " + adConfig.adType)
            // adType 1 takes the nexus path; any other type uses the legacy web ad.
            val isNexus = adConfig.adType == 1
            if (adConfig.shouldShowAd(adConfig.getPlacement(context), isNexus)) {
                if (isNexus) {
                    Log.i(TAG, "Ad nexus")

                    // Without placements no nexus ad is added.
                    if (adConfig.hasPlacements()) {
                        val adContainer = view.findViewById<RelativeLayout>(R.id.Portada_lyt_adContainer)
                        adConfig.setOpenExBrowser(
                            "1" == db.getConfig(Config.AD_OPEN_EX_BROWSER)
                        )
                        val nexus = AdvertisementNexus.getInstance(context, adConfig)
                        nexus.setAdvertisementListener(object :
                            AdvertisementNexus.AdvertisementListener {
                            // Sizes the container from the root width, shows the ad only while the
                            // menu is hidden, and reserves overscroll of the ad height minus the
                            // button overlap so the last items can scroll clear of the ad.
                            override fun onAdLoaded(advertisementNexus: AdvertisementNexus) {
                                // The fragment's current view is read at callback time, since the
                                // view may be gone by then.
                                val rootView = this@LoMasVistoFragment.view
                                if (rootView != null) {
                                    rootView.findViewById<View>(R.id.Portada_lyt_adContainer).layoutParams.height =
                                        nexus.getAdHeight(rootView.measuredWidth)
                                    showAdvertisement(!menuVisible)
                                    setAdapterOverScroll(
                                        nexus.getAdHeight((nexus.parent as ViewGroup).measuredWidth) - nexus.buttonOverlap
                                    )
                                }
                            }

                            override fun onAdFailed() {
                                Log.w("AdvertisementNexus", "On portada emergente Ad Failed")
                            }
                        })
                        nexus.setCloseListener(closeListener)
                        // Any previous nexus in the container is destroyed before the new one is
                        // added, so the container holds one nexus at a time.
                        AdvertisementNexus.destroyNexus(adContainer)
                        adContainer.layoutParams.height =
                            nexus.getAdHeight(adContainer.measuredWidth)
                        adContainer.addView(nexus)
                    }
                } else {
                    Log.i(TAG, "Ad legacy")
                    // An always-visible ad is centered and keeps the container's height.
                    val isFull = adConfig.isSiempreVisible
                    val density = Screen.getDensidad(context)
                    // Screen size in dp for the ad URL: 1080 px at density 3.0 gives 360.
                    val width = (Screen.getWidth(context) / density).toInt()
                    val height = (Screen.getHeight(context) / density).toInt()
                    val adUrl = Utils.processAdUrl(
                        view.context, adConfig.url, width, height, nombreSeccion, null
                    )
                    val ignoreDomains =
                        Utils.getDataManager(view.context).getConfig(Config.VAL_IGNORE_DOMAINS)
                    val advertisement =
                        Advertisement.getInstance(
                            view.context, adUrl, adConfig, object : ADListener {
                                override fun onADSuccess(advert: BaseAdvertisement) {
                                    val rootView = this@LoMasVistoFragment.view
                                    if (rootView != null) {
                                        val adContainer: RelativeLayout =
                                            rootView.findViewById(R.id.Portada_lyt_adContainer)
                                        // The container is emptied and the ad detached from any
                                        // previous parent, because a view can be added to only one
                                        // parent.
                                        adContainer.removeAllViews()
                                        val parentView = advert.viewParent
                                        if (parentView != null) (parentView as ViewGroup).removeAllViews()
                                        adContainer.addView(advert.view)
                                        if (isFull) {
                                            advert.layoutParams
                                                .let { (it as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT) }
                                        }
                                    }
                                }

                                override fun refreshView(advert: BaseAdvertisement) {
                                    val rootView: View? = this@LoMasVistoFragment.view
                                    if (rootView != null) {
                                        val adContainer: RelativeLayout =
                                            rootView.findViewById(R.id.Portada_lyt_adContainer)
                                        // Resizing happens only when the container's first child
                                        // is an Advertisement.
                                        if (adContainer.childCount > 0 && adContainer.getChildAt(
                                                0
                                            ) is Advertisement
                                        ) {
                                            lastAdTimestamp = System.currentTimeMillis()
                                            // An HTML height of 250 at density 2.0 gives 500 px.
                                            adHeight = (advert.getHtmlHeight() * density).toInt()
                                            if (advert.getHtmlHeight() > 0) {
                                                advert.layoutParams.height =
                                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                                advert.setDimens(
                                                    (advert.getHtmlWidth() * density).toInt(),
                                                    adHeight
                                                )
                                                // Non-full ads let the container wrap the ad and
                                                // reserve its height as overscroll below the list.
                                                if (!isFull) {
                                                    adContainer.layoutParams.let {
                                                        (it as RelativeLayout.LayoutParams).height =
                                                            ViewGroup.LayoutParams.WRAP_CONTENT
                                                    }
                                                    setAdapterOverScroll(adHeight)
                                                }
                                            }
                                            adContainer.requestLayout()
                                        }
                                        // Visibility follows the menu state whether or not the ad
                                        // was resized.
                                        showAdvertisement(!menuVisible)
                                    }
                                }
                            },
                            ignoreDomains!!,
                            false, CustomWebViewClient()
                        )
                    // The legacy ad uses the same close listener as the nexus ad.
                    advertisement.setCloseListener(closeListener)
                }
                // The indicator is attached for both ad types once shouldShowAd passed.
                AdConfig.attachIndicator(
                    adConfig.adType,
                    view.findViewById(R.id.Portada_lyt_adContainer),
                    adConfig
                )
            }
        }
    }

    /**
     * Lógica para la animación de mostrar/ocultar el anuncio.
     * @param visible true muestra el anuncio, false lo oculta.
     */
    private fun showAdvertisement(visible: Boolean) {
        val view: View? = view
        // After the ad is closed the container keeps its last state.
        if (view != null && !noAd) {
            val adContainer = view.findViewById<View>(R.id.Portada_lyt_adContainer)
            if (visible) {
                adContainer.animation = AnimationUtils.loadAnimation(view.context, R.anim.slide_up_menu)
                adContainer.visibility = View.VISIBLE
            } else {
                adContainer.animation = AnimationUtils.loadAnimation(view.context, R.anim.slide_down_media_menu)
                adContainer.visibility = View.INVISIBLE
                // Hiding also removes the bottom overscroll reserved for the ad.
                setAdapterOverScroll(0)
            }
        }
    }

    private fun setAdapterOverScroll(height: Int) {
        // Only LoMasVistoAdapter takes overscroll, so in widget mode this does nothing.
        if (mAdapter != null) mAdapter!!.setBottomOverscroll(height, -1)
    }

    /**
     * Método llamado cuando un anuncio es cerrado.
     * Guarda el timestamp actual del sistema en milisegundos.
     */
    private val closeListener = View.OnClickListener { v ->
        showAdvertisement(false)
        // The close time is saved under AD_PORTADAS, the same section used to look up the ad
        // configuration in downloadAdvertisement.
        Utils.getDataManager(v.context)
            .saveAdConfigTimestamp(Config.AD_PORTADAS, System.currentTimeMillis())
        // Set after showAdvertisement(false), because that call does nothing once noAd is true and
        // the ad would not slide out.
        noAd = true
    }

    /**
     * Termina de cargar la vista con la data descargada.
     * @param success boolean success
     */
    fun onDownloadData(success: Boolean) {
        // When the view is already gone, nothing is updated and no stats are sent.
        val view = view
        if (view != null) {
            // A failed download shows an error snackbar; the loading image is still stopped and
            // the hits are still sent.
            if (success) initViews(view) else Snackbar.make(view, getString(R.string.msg_error), Snackbar.LENGTH_SHORT)
                .show()
            Utils.stopAnimation(ivLoading)
            ivLoading.visibility = View.GONE
            Utils.stopAnimation(ivLoading)
            ivLoading.visibility = View.GONE
            // The stats event uses the idFp and fechaPub the parser stored in is3.
            Utils.sendInfostats(
                activity,
                "80",
                `is3`.idFp,
                `is3`.fechaPub,
                false,
                null
            )
            val cxUsername = Utils.getDataManager(activity).getConfig(Config.CX_USERNAME)
            val cxSiteId = Utils.getDataManager(activity).getConfig(
                Config.CX_SITEGROUP_ID
            )
            // The page reported to Cxense is the canonical URL from the parsed header.
            GRCxense.sendCXenseHit(
                cxUsername,
                "CXENSE_API_KEY_PLACEHOLDER",
                cxSiteId,
                header.urlCanonica,
                Utilities.getReffpUser(activity),
                getString(R.string.idgrupo)
            )
            // Widgets are refreshed after each completed download.
            WidgetConfigurationActivity.updateDataOnWidget(view.context)
        }
    }

    companion object {
        const val TAG = "LoMasVistoFragment"
        const val KEY_URL_CONTENIDO = "urlContenido"
        const val KEY_ID_PORTADA = "idPortada"
        const val KEY_NOMBRE_SECCION = "nombreSeccion"
        const val KEY_ISWIDGET = "widgetId"
        const val FEED_URL = "feedURL"
        /**
         * This factory stores no widget flag, so isWidget stays false.
         */
        fun newInstance(
            idPortada: Int,
            urlContenido: String?,
            nombreSeccion: String?
        ): LoMasVistoFragment {
            val f = LoMasVistoFragment()
            val args = Bundle()
            args.putInt(KEY_ID_PORTADA, idPortada)
            args.putString(KEY_URL_CONTENIDO, urlContenido)
            args.putString(KEY_NOMBRE_SECCION, nombreSeccion)
            f.arguments = args
            return f
        }

        /**
         * Stores idWidget as the widget flag; nombreSeccion comes before urlContenido here, unlike
         * the other factory.
         */
        fun newInstance(
            idPortada: Int,
            idWidget: Boolean,
            nombreSeccion: String?,
            urlContenido: String?
        ): LoMasVistoFragment {
            val f = LoMasVistoFragment()
            val args = Bundle()
            args.putInt(KEY_ID_PORTADA, idPortada)
            args.putString(KEY_NOMBRE_SECCION, nombreSeccion)
            args.putString(KEY_URL_CONTENIDO, urlContenido)
            args.putBoolean(KEY_ISWIDGET, idWidget)
            f.arguments = args
            return f
        }
    }
}
