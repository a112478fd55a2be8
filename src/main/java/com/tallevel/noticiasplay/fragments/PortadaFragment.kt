/*
 * Shows one news section's front page in a RecyclerView, picking between articles held in the view
 * model, a fresh download and the local database, and layers a top "arco" ad and a bottom anchor
 * ad over the list. On view creation, initViewModel and restoreData take the section id, URL and
 * cached state from PortadaFragmentViewModel, then loadContent either shows fresh cached articles
 * or calls downloadFromWeb. downloadFromWeb fetches a checksum document first, and
 * checksumListener downloads and parses the full feed only when that checksum is missing or
 * differs from the stored one. onDownloadData then swaps the data into the adapter and saves it,
 * or falls back to loadFromDB on failure.
 */
package com.tallevel.noticiasplay.fragments

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.adapters.BlockAdapter
import com.tallevel.noticiasplay.adapters.PortadaAdapter
import com.tallevel.noticiasplay.adapters.PortadaListAdapter
import com.tallevel.noticiasplay.client.CustomWebViewClient
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.interfaces.Reloadable
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.NestedScrollableHost
import com.tallevel.noticiasplay.utilities.SaveSectionMgr
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.PortadaFragmentViewModel
import com.tallevel.noticiasplay.viewmodels.PortadaPagerFragmentViewModel
import com.tallevel.noticiasplay.views.CustomScrollViewArco
import com.tallevel.noticiasplay.widget.WidgetConfigurationActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Implements Reloadable so a reload can re-show this section, and extends CierreFragment, which
 * supplies getCloseBehavior, trialContentId and setLoaded.
 */
class PortadaFragment: CierreFragment(), Reloadable{
    /**
     * Set in onStop and on each accepted pull-to-refresh. onStart re-downloads only when this is
     * nonzero, so the first start never triggers a download from there.
     */
    private var lastRefreshTime: Long = 0
    lateinit var mRecycler: RecyclerView
    /**
     * Handed to ArticuloParser as the list to fill. checksumListener replaces it with a new
     * ArrayList before each full download, and onDownloadData reads it afterwards.
     */
    private var lstArticulos: List<ArticuloBase>? = null
    private var header: Header? = null
    private var mAdapter: PortadaAdapter<*>? = null
    private var is3: Infostats3? = null
    private var urlPortada = ""
    /**
     * Checksum of the data currently shown. checksumTemp holds the most recently downloaded value
     * and becomes the checksum only after a successful full download in onDownloadData.
     */
    private var checksum: String? = null
    private var checksumTemp: String? = null
    /**
     * Reset to an empty JSONObject before each checksum request; checksumListener reads its
     * "checksum" key.
     */
    internal var jChecksum: JSONObject? = null
    private var idPortada = 0
    private var seccion: Seccion? = null
    /**
     * Ad configs of this section. getConfig searches them by position name, and they are also
     * passed into ArticuloParser and SaveSectionMgr.
     */
    private var adConfigs: List<AdConfig>? = ArrayList()
    private var oaOpen: ObjectAnimator? = null
    private var oaClose: ObjectAnimator? = null
    /**
     * Tracks whether the arco is expanded, so the scroll listener starts oaOpen or oaClose only on
     * a change of state and not on every scroll event.
     */
    private var arcoShown = false
    /**
     * Last visibility reported by menuListener. The anchor ad is shown with !menuVisible, so it
     * appears only while the menu is hidden.
     */
    private var menuVisible = true
    /**
     * Written only when an HTML anchor ad refreshes. menuListener reloads the ad only if this is
     * more than 3000 ms old.
     */
    private var lastAdTimestamp: Long = 0

    // -----------Personalizar
    private var personalizeApi: PersonalizeApi? = null
    private var infoStatsPersonalize: InfoStatsPersonalize? = null
    /**
     * Set by getInstance when the URL held the "[contexto]" token. It sends full downloads through
     * loadFeedPersonalizada.
     */
    private var isPersonalizada = false

    //-----------------Swipe y Tiempo Cache Seccion
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Cache lifetime in milliseconds, read from config with a default of 180000. isFresh compares
     * the age of portadaTimestamp against it.
     */
    private var timeCacheSeccion = 0
    /**
     * Minimum gap in milliseconds between refreshes, used by pull-to-refresh and by onStart.
     */
    private var refreshTimeTreshold: Long = 0
    /**
     * Time the current article list was obtained. Zero means nothing is loaded, so isFresh returns
     * false.
     */
    private var portadaTimestamp: Long = 0

    //--------------anuncios
    private var adArcoLoaded = false
    /**
     * Columns from Utils.getNumCols. A value of 1 selects PortadaListAdapter with a vertical list;
     * any other value selects BlockAdapter with a grid.
     */
    private var numCols = 0
    private lateinit var csvArco: CustomScrollViewArco
    private lateinit var adArcoContainer: RelativeLayout
    /**
     * Pixel height of the last refreshed HTML anchor ad (htmlHeight × density). menuListener
     * reuses it as the bottom overscroll when it shows the ad again.
     */
    private var adHeight = 0

    //-------------ViewModel
    private lateinit var viewModel: PortadaFragmentViewModel
    private var viewModelPager: PortadaPagerFragmentViewModel? = null
    /**
     * Comes from KEY_SAVE_TO_DB through the view model and controls whether downloaded headers and
     * sections are written to the database.
     */
    private var allowSaveToDB = false
    private var forPager = false

    /**
     * Returns the first config whose posicion matches ignoring case, for example "arco" matches a
     * config with posicion "ARCO". Returns null when the list is null or empty, or when posicion
     * is null or empty.
     */
    private fun getConfig(posicion: String?): AdConfig? {
        var adConfigFinal: AdConfig? = null
        if (!adConfigs.isNullOrEmpty() && !Utilities.isNullorEmpty(posicion)) {
            adConfigFinal = adConfigs!!.firstOrNull { adConfig -> posicion.equals(adConfig.posicion, ignoreCase = true) }
        }
        return adConfigFinal
    }

    /**
     * Slides the anchor container up into view, or slides it down and hides it. Hiding animates
     * only when the container is not already INVISIBLE, and it resets the bottom overscroll to 0
     * so the list stops reserving space. Does nothing without a view or once the user has closed
     * the ad (noAd).
     */
    private fun showAdvertisement(iShow: Boolean) {
        val vista = view
        if (vista != null && !noAd) {
            val lytAdContainer = vista.findViewById<RelativeLayout>(R.id.Portada_lyt_adContainer)
            if (iShow) {
                val animMoveUp = AnimationUtils.loadAnimation(vista.context, R.anim.slide_up_menu)
                lytAdContainer.animation = animMoveUp
                lytAdContainer.visibility = View.VISIBLE
            } else if (lytAdContainer.visibility != View.INVISIBLE) {
                val animMoveDown = AnimationUtils.loadAnimation(vista.context, R.anim.slide_down_media_menu)
                lytAdContainer.animation = animMoveDown
                lytAdContainer.visibility = View.INVISIBLE
                setAdapterOverScroll(0)
            }
        }
    }

    /**
     * Runs when the user closes the anchor ad. It hides the ad, stores the close time under
     * AD_PORTADAS and sets noAd, so later showAdvertisement calls in this fragment instance do
     * nothing.
     */
    private val closeListener = View.OnClickListener {
            v -> showAdvertisement(false)
        Utils.getDataManager(v.context).saveAdConfigTimestamp(Config.AD_PORTADAS, System.currentTimeMillis())
        noAd = true
    }

    /**
     * Builds the bottom anchor ad. Nexus index, placements and top padding are copied from the
     * config found for AD_EMEGERGENTE onto the AD_PORTADAS config. When no such config exists,
     * adCEFinal stays null and only a warning is logged. Returns early when the activity is alive
     * and the user profile (code 2) disallows ads.
     */
    private fun downloadAdEmergente(v: View?) {

        if (Utilities.isActivityAlive(activity) && !Utils.showAdsByUserProfile(activity, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncio EMERGENTE!")
            return
        }
        var adCEFinal: AdConfig? = null
        val siempreVisible: Boolean
        if (v != null) {
            val context = v.context
            val dm = Utils.getDataManager(context)
            val config = getConfig(Config.AD_EMEGERGENTE)
            val adCRND = dm.getAdConfig(config, 0) // RAW properties for Random type Ad.
            val adCE = dm.getAdConfig(Config.AD_PORTADAS) // Final properties for Ad.
            if (adCRND != null) {
                adCE.arrNexusIndex = adCRND.arrNexusIndex
                adCE.arrPlacements = adCRND.arrPlacements
                adCE.arrTopPadding = adCRND.arrTopPadding
                adCEFinal = adCE
            }
            // The placement is resolved for this context. The second argument is true only for
            // nexus ads (adType 1).
            if (adCEFinal != null && adCEFinal.shouldShowAd(adCEFinal.getPlacement(context), adCEFinal.adType == 1)) {
                val seccion = seccion
                val seccionNombre = seccion?.nombre
                // adType 1 is handled as a nexus ad; every other type goes through the HTML
                // Advertisement path.
                if (adCEFinal.adType == 1) {

                    //Nexus Ad
                    if (adCEFinal.hasPlacements()) {
                        Log.d(TAG, "PortadaFragment AdEmergente: adc.adBrowseOut : " + adCEFinal.adBrowseOut + " | AD_OPEN_EX_BROWSER:" + dm.getConfig(Config.AD_OPEN_EX_BROWSER))
                        val lytAdContainer = v.findViewById<RelativeLayout>(R.id.Portada_lyt_adContainer)
                        // Links open in an external browser when the global AD_OPEN_EX_BROWSER
                        // config is "1" or when this ad's adBrowseOut is 1.
                        adCEFinal.openExBrowser = "1" == dm.getConfig(Config.AD_OPEN_EX_BROWSER) || 1 == adCEFinal.adBrowseOut
                        adCEFinal.useRandomDelay = true
                        val adNView = AdvertisementNexus.getInstance(context, adCEFinal, adCEFinal.autoRefresh)
                        adNView.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {

                            override fun onAdLoaded(nex: AdvertisementNexus?) {
                                // The fragment may have lost its view, or the ad may have been
                                // removed from its container, before loading finished.
                                if (view != null && nex?.parent != null) {
                                    showAdvertisement(!menuVisible)
                                    nex?.let {
                                        // Reserves bottom overscroll equal to the ad height at its
                                        // measured width minus the close button's overlap, so the
                                        // last items can scroll above the ad.
                                        setAdapterOverScroll(it.getAdHeight(it.measuredWidth) - it.buttonOverlap)
                                    }
                                }
                            }

                            override fun onAdFailed() {
                                Log.e("AdvertisementNexus", "onAdFailed() Anuncio emergente.")
                            }
                        })
                        adNView.setCloseListener(closeListener)
                        // Destroys any previous nexus ad in the container before the new one is
                        // added, so two ads never stack there.
                        AdvertisementNexus.destroyNexus(lytAdContainer)
                        // Sizes the container to the ad's height for the container's current
                        // measured width before the ad is attached.
                        lytAdContainer.layoutParams.height = adNView.getAdHeight(lytAdContainer.measuredWidth)
                        lytAdContainer.addView(adNView)
                    }
                } else {

                    // Html Ad
                    siempreVisible = adCEFinal.isSiempreVisible
                    // The width and height passed to processAdUrl are in density-independent
                    // units: pixels divided by density, for example 1080 px at density 3.0 gives
                    // 360.
                    val density = Screen.getDensidad(context)
                    val width = (Screen.getWidth(context) / density).toInt()
                    val height = (Screen.getHeight(context) / density).toInt()
                    val toOpen = Utils.processAdUrl(v.context, adCEFinal.url, width, height, seccionNombre, null)
                    val ignoreDomains = Utils.getDataManager(v.context).getConfig(Config.VAL_IGNORE_DOMAINS)
                    val ad = Advertisement.getInstance(v.context, toOpen, adCEFinal, object : ADListener {
                        // Moves the ad view into the anchor container. Any previous parent is
                        // cleared first because an Android view can have only one parent, and
                        // addView throws if it already has one.
                        override fun onADSuccess(advert: BaseAdvertisement) {
                            val vv = view
                            if (vv != null) {
                                val lytAdContainer = vv.findViewById<RelativeLayout>(R.id.Portada_lyt_adContainer)
                                lytAdContainer.removeAllViews()
                                val contenedorPrevio = advert.viewParent
                                if (contenedorPrevio != null) { // Removemos el anuncio de su contenedor previo
                                    (contenedorPrevio as ViewGroup).removeAllViews()
                                }
                                lytAdContainer.addView(advert.view)
                                // Always-visible ads are centered in the container instead of
                                // keeping their default position.
                                if (siempreVisible) {
                                    val lp = advert.layoutParams
                                    (lp as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
                                }
                            }
                        }

                        // Runs when the HTML ad reports its size. It acts only if the container's
                        // first child is an Advertisement, and converts the HTML height to pixels;
                        // for example, htmlHeight 50 at density 2.0 gives adHeight 100.
                        override fun refreshView(advert: BaseAdvertisement) {
                            val vv = view
                            if (vv != null) {
                                val lytAdContainer = vv.findViewById<RelativeLayout>(R.id.Portada_lyt_adContainer)
                                if (lytAdContainer.childCount > 0 && lytAdContainer.getChildAt(0) is Advertisement) {
                                    lastAdTimestamp = System.currentTimeMillis()
                                    adHeight = (advert.htmlHeight * density).toInt()
                                    // With a zero HTML height the dimensions are left unchanged,
                                    // but the container is still laid out again and shown.
                                    if (advert.htmlHeight > 0) {
                                        val lp = advert.layoutParams
                                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                        advert.setDimens((advert.htmlWidth * density).toInt(), adHeight)
                                        // For ads that are not always visible, the container wraps
                                        // its content and the list gets bottom overscroll equal to
                                        // the ad height. Always-visible ads keep the container's
                                        // height.
                                        if (!siempreVisible) {
                                            val lpP = lytAdContainer.layoutParams
                                            (lpP as RelativeLayout.LayoutParams).height = ViewGroup.LayoutParams.WRAP_CONTENT
                                            setAdapterOverScroll(adHeight)
                                        }
                                    }
                                    lytAdContainer.requestLayout()
                                }
                                // Shown only while the menu is hidden.
                                showAdvertisement(!menuVisible)
                            }
                        }
                    }, ignoreDomains, false, CustomWebViewClient())
                    ad.setCloseListener(closeListener)
                }
                // Attaches the indicator for this ad type to the anchor container. This runs for
                // both nexus and HTML ads once shouldShowAd passes.
                AdConfig.attachIndicator(adCEFinal.adType, v.findViewById<ViewGroup>(R.id.Portada_lyt_adContainer), adCEFinal)
            } else {
                Log.w(TAG, "Should not show AD anchor.")
            }
        }
    }

    /**
     * Forwards to the adapter's bottom overscroll with -1 as the second argument; does nothing
     * when the adapter is null.
     */
    private fun setAdapterOverScroll(amount: Int) {
        mAdapter?.setBottomOverscroll(amount, -1)
    }

    /**
     * Loads the top arco ad. It runs only for nexus ads (adType 1) with placements. shouldShowArco
     * records the ad's pattern, so unless adShowAlways is set, each pattern is shown once across
     * fragments. Returns early without a view or when the user profile disallows ads.
     */
    private fun fetchAdArco(currentView: View?) {
        if (Utilities.isActivityAlive(activity) && !Utils.showAdsByUserProfile(activity, 2)) {
            return
        }
        if (currentView == null) {
            Log.e(TAG, "Arco: Rootview is null")
            return
        }
        val context = currentView.context
        val dm = Utils.getDataManager(context)
        val config = getConfig(Config.AD_ARCO)
        val adc = dm.getAdConfig(config, 0)!!
        val shouldShowAd = shouldShowArco(adc)
        if (!shouldShowAd) return
        // The position is forced to AD_ARCO on the config returned by the data manager before the
        // ad is built.
        adc.posicion = Config.AD_ARCO
        if (adc.adType == 1) {
            if (adc.hasPlacements()) {
                // Cleared so the scroll listener stays idle until the new ad reports onAdLoaded.
                adArcoLoaded = false
                val width = Screen.getWidth(context)
                Log.i("AdvertisementNexus", "fetchAdArco() Advertisement Arco: adConfigArco.adBrowseOut:" + adc.adBrowseOut + "|AD_OPEN_EX_BROWSER:" + dm.getConfig(Config.AD_OPEN_EX_BROWSER))
                adc.openExBrowser = "1" == dm.getConfig(Config.AD_OPEN_EX_BROWSER) || 1 == adc.adBrowseOut
                adc.useAllWidth = true
                val adNexusArco = AdvertisementNexus.getInstance(context, adc, adc.autoRefresh)
                // The container height is set from the ad's height at full screen width, matching
                // useAllWidth.
                adArcoContainer.layoutParams.height = adNexusArco.getAdHeight(width)
                adNexusArco.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(nex: AdvertisementNexus?) {
                        nex?.let {
                            adArcoLoaded = true
                            val placement = adc.getPlacement(it.context)!!
                            // Uses the placement's width, height and top padding to scale the arco
                            // to the screen in showAdArco.
                            showAdArco(it, placement.width, placement.height, placement.topPadding)
                            Log.i("AdvertisementNexus", "fetchAdArco() onAdLoaded() Advertisement Arco loaded!")
                        }
                    }

                    override fun onAdFailed() {
                        adArcoLoaded = false
                        Log.e("AdvertisementNexus", "fetchAdArco() onAdLoaded() Error cargando anuncio ARCO.")
                    }
                })
                // Destroys the previous arco nexus ad before adding the new one, as the anchor
                // path does.
                AdvertisementNexus.destroyNexus(adArcoContainer)
                adArcoContainer.addView(adNexusArco)
                AdConfig.attachIndicator(adc.adType, adArcoContainer, adc)
            } else {
                Log.w("AdvertisementNexus", "fetchAdArco() onAdLoaded() Advertisement Arco has no placements for section " + idPortada)
            }
        }
    }

    /**
     * Set only by closeListener. Once true, showAdvertisement returns immediately.
     */
    private var noAd = false

    /**
     * Reacts to the action bar menu. When the menu hides and the last HTML refresh is over 3 s old
     * (always the case while lastAdTimestamp is still 0), the anchor ad is downloaded. Otherwise
     * the existing ad is shown again with its stored overscroll. When the menu shows, the ad is
     * hidden. lastAdTimestamp is written only on the HTML path.
     */
    val menuListener = ActionBar.OnMenuVisibilityListener { isVisible ->
        menuVisible = isVisible
        //revisamos si ya hay anuncio cargado
        if (!isVisible) {
            if (System.currentTimeMillis() - lastAdTimestamp > 3000) {
                //cargamos el anuncio
                downloadAdEmergente(view)
            } else { //desplegamos el anuncio
                setAdapterOverScroll(adHeight)
                showAdvertisement(true)
            }
        } else { //Subir el contenedor
            showAdvertisement(false)
        }
    }

    /**
     * Downloads the personalized feed asynchronously. ArticuloParser receives the same
     * lstArticulos, is3 and header objects, and the result goes to onDownloadData.
     */
    private fun loadFeedPersonalizada(url: String) {
        val json = JSONObject()
        Log.i(TAG, "loadFeedPersonalizada() Fetch Url Personalizada: $url")
        //creamos el downloader
        JsonDownloader()
                .parser(ArticuloParser(requireContext(), is3, lstArticulos, header, adConfigs, idPortada))
                .async(url) { success, _ -> onDownloadData(success) }
    }

    /**
     * Handles the result of the checksum request. A successful, non-empty checksum equal to the
     * stored one means the data is unchanged: if the adapter has no data, the list comes from
     * memory (with a new timestamp) or from the database. Any other result triggers a full
     * download. For example, stored "abc" and downloaded "abd" lead to a download, after which
     * onDownloadData stores "abd".
     */
    internal val checksumListener = Downloader.DownloadListener { success, _ ->
        val json = jChecksum
        // optString with a null fallback leaves checksumTemp null when the key is absent, and a
        // null checksum always leads to the full-download branch.
        checksumTemp = if (json != null) json.optString("checksum", null) else null
        viewModel.checksumTemp = checksumTemp
        if (success && !Utilities.isNullorEmpty(checksumTemp) && checksumTemp == checksum) {
            if (mAdapter != null && !mAdapter!!.hasData()) {
                if (!Utilities.isNullorEmptyList(lstArticulos)) {
                    portadaTimestamp = System.currentTimeMillis()
                    viewModel.timeStamp = portadaTimestamp
                    val vi = view
                    if (vi != null) {
                        swapData(vi)
                        adConfigs = Utils.getDataManager(vi.context).getAdConfigsSeccion(idPortada.toString())
                        fetchAdArco(vi)
                    }
                } else {
                    loadFromDB()
                }
            } else {
                Log.v(TAG, "(WS) Data already updated. id:$idPortada")
            }
            // The spinner is stopped here only on the unchanged-checksum path. On the download
            // path, onDownloadData stops it.
            swipeRefreshLayout.isRefreshing = false
        } else {
            // New containers are handed to the parser, and onDownloadData reads lstArticulos, is3
            // and header once the download completes.
            lstArticulos = ArrayList()
            is3 = Infostats3()
            header = Header()
            if (isPersonalizada) {
                loadFeedPersonalizada(urlPortada)
            } else {
                // A null context means the fragment is detached, so no feed download starts.
                if (context != null) {
                    val portadaDownloader = JsonDownloader()
                            .parser(ArticuloParser(requireContext(), is3, lstArticulos, header, adConfigs, idPortada)) as Downloader<*>
                    portadaDownloader.async(urlPortada) { downloaded, _ -> onDownloadData(downloaded) }
                }
            }
        }
    }

    /**
     * After the arco ad loads, collapses it when the first visible item moves past position 0 and
     * expands it again at the top. GridLayoutManager extends LinearLayoutManager, so this works in
     * both the list and the grid layout.
     */
    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(rv: RecyclerView, state: Int) {
        }

        override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
            if (adArcoLoaded) {
                val layManager = rv.layoutManager
                if (layManager is LinearLayoutManager) {
                    val posicion = layManager.findFirstVisibleItemPosition()
                    if (arcoShown) {
                        if (posicion > 0) {
                            arcoShown = false
                            oaClose!!.start()
                        }
                    } else {
                        if (posicion < 1) {
                            arcoShown = true
                            oaOpen!!.start()
                        }
                    }
                }
            }
        }
    }//para manejar cuando el user hizo scroll

    /**
     * Scales the arco ad to screen width. The height is ah = adHeight / adWidth × screen width,
     * and the top padding is scaled by the same ratio. For example, a 320×100 ad on a 1080 px
     * screen gives ah 337, and a top padding of 20 gives tp 67. oaClose shrinks SVHeight to tp and
     * oaOpen grows it to ah, each over 500 ms.
     */
    private fun showAdArco(adNexusArco: AdvertisementNexus, adWidth: Int, adHeight: Int, topPadding: Int) {
        if (Utilities.isActivityAlive(activity) && !Utils.showAdsByUserProfile(activity, 2)) {
            Log.e(TAG, "showAdArco() Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }
        val vista: View? = view
        if (vista == null) return
        arcoShown = true
        val context = vista.context
        val ah = (1.0 * adHeight / adWidth * Screen.getWidth(context)).toInt()
        val tp = (1.0 * topPadding / adHeight * ah).toInt()
        Log.i(TAG, "showAdArco() Advertisement Arco AdWidth:" + adWidth + "|AdHeight:" + adHeight + "|Screen.getWidth():" + Screen.getWidth(context) + "|topPadding:" + topPadding + "|topPadding calculado:" + tp + " ")
        oaClose = ObjectAnimator.ofInt(csvArco, "SVHeight", *intArrayOf(tp))
        oaClose!!.interpolator = AccelerateInterpolator()
        oaClose!!.duration = 500
        oaOpen = ObjectAnimator.ofInt(csvArco, "SVHeight", *intArrayOf(ah))
        oaOpen!!.interpolator = AccelerateInterpolator()
        oaOpen!!.duration = 500
        csvArco.sVHeight = ah
        // Top overscroll equal to the expanded arco height keeps the first items from being hidden
        // under it.
        mAdapter?.setTopOverscroll(ah, 0)
        csvArco.visibility = View.VISIBLE
        // The recycler is scrolled to the top on the main thread, with a guard for the case where
        // onCreateView has not yet initialized it.
        CoroutineScope(Dispatchers.Main).launch {     //Muere el hilo cuando realiza todo el trabajo
            if (::mRecycler.isInitialized) {
                mRecycler.smoothScrollToPosition(0)
                CoroutineScope(Dispatchers.Main).launch {
                    showAdArcoMain(this@PortadaFragment)
                }
            }
        }
    }

    /**
     * Turning reader mode off also forces night mode on in the adapter. Both changes rebind every
     * item through notifyDataSetChanged.
     */
    fun readerModeEnabled(enabled: Boolean) {
        mAdapter?.let {
            it.setReaderMode(enabled)
            if (!enabled) {
                it.setNightMode(true)
            }
            it.notifyDataSetChanged()
        }
    }

    /**
     * Rebinds every item so the night mode change takes effect immediately.
     */
    fun nightModeEnabled(enabled: Boolean) {
        mAdapter?.let {
            it.setNightMode(enabled)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Builds the PersonalizeApi from the event and recommendation URLs in config (empty by
     * default), the plaza and group strings, a fixed version "4.0" and the OS release.
     * onCreateView passes it and infoStatsPersonalize to the adapter, so both must exist before
     * the view is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val urlPersonalizeEventos = Utils.getDataManager(requireContext()).getConfig(Config.URL_PERSONALIZE_PUT_EVENTO, "")
        val urlPersonalizeRecomendaciones = Utils.getDataManager(requireContext()).getConfig(Config.URL_PERSONALIZE_GET_RECOMENDACION, "")
        val plaza = getString(R.string.plazadesc)
        val projectId = requireContext().getString(R.string.idgrupo)
        val osRelease = Build.VERSION.RELEASE
        val version = "4.0"
        personalizeApi = PersonalizeApi(requireContext(), urlPersonalizeEventos, urlPersonalizeRecomendaciones, plaza, projectId, version, osRelease)
        infoStatsPersonalize = InfoStatsPersonalize()
    }

    /**
     * The order matters: initViewModel creates viewModel, restoreData reads it, and only then is
     * idPortada valid for the adapter. Night mode defaults to on when unset. The cache time falls
     * back to 180000 ms when the config cannot be parsed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_portada, container, false)
        val context = context
        initViewModel()
        restoreData()
        val dataManager = Utils.getDataManager(context)
        val readerMode = "1" == dataManager.getConfig(Config.MODO_TEXTO)
        val nightMode = "1" == dataManager.getConfig(Config.MODO_NOCTURNO, "1")
        timeCacheSeccion = Utilities.coarseInt(dataManager.getConfig(Config.VAL_TIME_CACHE_SECCION), 180000) // 3 minutos
        refreshTimeTreshold = 3000L // 3 segundos
        numCols = Utils.getNumCols(context)
        mRecycler = view.findViewById(R.id.recycler_test)
        val plecas = dataManager.plecasAplicacion
        var mLayoutManager: RecyclerView.LayoutManager?
        if (numCols == 1) {
            mAdapter = PortadaListAdapter(inflater,
                    nightMode,
                    idPortada,
                    plecas,
                    personalizeApi,
                    infoStatsPersonalize
            )
            mLayoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            mAdapter!!.setReaderMode(readerMode)
        } else {
            mAdapter = BlockAdapter(numCols,
                    context!!,
                    nightMode,
                    idPortada,
                    plecas,
                    personalizeApi,
                    infoStatsPersonalize
            )
            mAdapter!!.setReaderMode(readerMode)
            mLayoutManager = GridLayoutManager(context, numCols, RecyclerView.VERTICAL, false)
            (mLayoutManager as GridLayoutManager).spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val group = (mAdapter as BlockAdapter?)!!.getGroupItemSpan(position)
                    return if (group <= 0) numCols else group
                }
            }
        }
        // Publishes the reader mode to the parent pager's view model, if this fragment lives in a
        // pager.
        viewModelPager?.updateTextMode?.postValue(readerMode)
        // Stores the recreate request on MainActivity and recreates the activity only when its
        // saved orientation differs from the current one.
        mAdapter!!.setOnShouldRecreateActivity { doRecreate ->
            val a = requireActivity() as? MainActivity
            if (a != null) {
                a.shouldRecreate = doRecreate
                if (doRecreate) {
                    val orientation = a.orientation
                    val currentOrientation = a.resources.configuration.orientation
                    if (orientation != currentOrientation) {
                        a.recreate()
                    }
                }
            }
        }
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)
        swipeRefreshLayout.setBackgroundColor(Color.TRANSPARENT)
        // Pull-to-refresh is throttled: within refreshTimeTreshold (3 s) of the previous accepted
        // refresh, the spinner simply stops.
        swipeRefreshLayout.setOnRefreshListener {
            if (System.currentTimeMillis() - lastRefreshTime > refreshTimeTreshold) {
                lastRefreshTime = System.currentTimeMillis()
                downloadFromWeb(true)
            } else swipeRefreshLayout.isRefreshing = false
        }
        adArcoContainer = view.findViewById(R.id.Portada_lyt_adArco)
        csvArco = view.findViewById(R.id.Portada_CSV_adArco)
        mRecycler.adapter = mAdapter
        mRecycler.layoutManager = mLayoutManager
        mRecycler.setBackgroundColor(Color.TRANSPARENT)
        mRecycler.addOnScrollListener(scrollListener)

        // Runs after the adapter, recycler and swipe layout are set, because it may call swapData
        // or downloadFromWeb, which use them.
        loadContent(view)
        val mainActivity = activity as? MainActivity
        val mainModule = if (mainActivity != null) mainActivity.currentModule else null
        // The notices button and label are shown only when MainActivity's current module is 1.
        val showTabsRightMenu = mainModule == 1

        // A standalone front page shows the full toolbar set without a back button. Inside a
        // pager, the secondary title and back button are shown and the other buttons are hidden.
        if (!viewModel.forPager) {
            val show = if (showTabsRightMenu) View.VISIBLE else View.GONE
            activity?.findViewById<TextView>(R.id.secondary_title)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.btnSearchFromSection)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.tvSearchFromSection)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.btnPlaylist)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.tvPlayList)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.btnAvisos)?.visibility = show
            activity?.findViewById<TextView>(R.id.tvAvisos)?.visibility = show
            activity?.findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.VISIBLE
            activity?.findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.back)?.visibility = View.GONE
        } else {
            activity?.findViewById<TextView>(R.id.secondary_title)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.btnSearchFromSection)?.visibility = View.VISIBLE
            activity?.findViewById<ImageView>(R.id.btnPlaylist)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.tvPlayList)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.btnAvisos)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.tvAvisos)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.GONE
            activity?.findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.GONE
            activity?.findViewById<ImageView>(R.id.back)?.visibility = View.VISIBLE
        }

        setLoaded(true)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Follows reader mode changes published by the parent pager, tied to the view's lifecycle.
        viewModelPager?.updateTextMode?.observe(viewLifecycleOwner) { readerModeEnabled(it!!) }
    }

    /**
     * Re-downloads when the fragment starts again more than refreshTimeTreshold after onStop. For
     * example, stopped at t and started at t + 5000 ms triggers a download.
     */
    override fun onStart() {
        super.onStart()
        if (lastRefreshTime != 0L) {
            if (System.currentTimeMillis() - lastRefreshTime > refreshTimeTreshold) {
                downloadFromWeb()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        NestedScrollableHost.setAllowHorizontalScroll(true)
    }

    /**
     * Records the stop time that onStart compares against.
     */
    override fun onStop() {
        lastRefreshTime = System.currentTimeMillis()
        super.onStop()
    }

    /**
     * Destroys the nexus ads in the anchor and arco containers before the view hierarchy is torn down.
     */
    override fun onDestroyView() {
        view?.let { v ->
            AdvertisementNexus.destroyNexus(v.findViewById<View>(R.id.Portada_lyt_adContainer) as ViewGroup)
            AdvertisementNexus.destroyNexus(v.findViewById<View>(R.id.Portada_lyt_adArco) as ViewGroup)
        }
        super.onDestroyView()
    }

    /**
     * Detaches the adapter and scroll listener from the recycler and releases the adapter. The
     * guard covers a fragment whose view was never created.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::mRecycler.isInitialized) {
            mRecycler.adapter = null
            mRecycler.removeOnScrollListener(scrollListener)
            if (mAdapter != null) {
                mAdapter!!.release()
                mAdapter = null
            }
        }
    }

    /**
     * Builds close behavior type 1 with a section experience keyed by this section's id.
     */
    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(1).sectionExperience(idPortada.toString(), true)
    }

    /**
     * Wraps the section id in brackets, for example 42 becomes "[42]".
     */
    override fun trialContentId(): String? {
        return "[$idPortada]"
    }

    /**
     * Completes a full download. On success with a list, it promotes checksumTemp to checksum,
     * updates the view model, optionally saves the header, swaps the data, loads the arco and
     * persists the whole section. On failure or a null list, it reads the database. Nothing
     * happens without a MainActivity instance and a view.
     */
    fun onDownloadData(success: Boolean) {
        swipeRefreshLayout.isRefreshing = false
        val mainActivity = MainActivity.getInstance()
        val vista = view
        if (mainActivity != null && vista != null) {
            if (success && lstArticulos != null) {
                portadaTimestamp = System.currentTimeMillis()
                checksum = checksumTemp
                viewModel.timeStamp = portadaTimestamp
                viewModel.checksum = checksum
                viewModel.setArticlesList(lstArticulos)
                if (allowSaveToDB) {
                    Utils.getDataManager(vista.context).addHeaderValuesSeccion(idPortada, header)
                }
                swapData(vista)
                fetchAdArco(vista)
                if (allowSaveToDB)
                    SaveSectionMgr.getInstance(vista.context).save(lstArticulos, idPortada, portadaTimestamp, checksum, is3, header, adConfigs)

                // && binds tighter than ||, so this runs when the section exists with tipoPortada
                // 10000, or whenever saving to the database is disabled.
                if (seccion != null && seccion!!.tipoPortada == 10000 || !allowSaveToDB) {
                    viewModel.timeStamp = portadaTimestamp
                    viewModel.checksum = checksum
                }
                mainActivity.dismissSnackbar()
            } else {
                loadFromDB()
            }
        }
    }

    /**
     * Reacts only when this fragment's id equals the configured VAL_ID_PORTADA_PLAY (0 when
     * unset). It re-shows the data and reloads the arco with ad configs read again from the
     * database.
     */
    override fun onReload(reloadInfo: Int) {
        val vista = view
        if (vista != null) {
            val dataManager = Utils.getDataManager(vista.context)
            val idNoticiasPlay = Utilities.coarseInt(dataManager.getConfig(Config.VAL_ID_PORTADA_PLAY), 0)
            if (idNoticiasPlay == idPortada) {
                swapData(vista)
                adConfigs = dataManager.getAdConfigsSeccion(idPortada.toString())
                fetchAdArco(vista)
            }
        }
    }

    /**
     * Copies the section id, URL, save flag, timestamp and checksums out of the view model. It
     * must run after initViewModel, and a null timestamp becomes 0, which makes the data stale.
     */
    private fun restoreData() {
        allowSaveToDB = viewModel.savetoDB
        idPortada = viewModel.idPortada
        portadaTimestamp = viewModel.timeStamp ?: 0L
        urlPortada = viewModel.portadaUrl as String
        checksum = viewModel.checksum
        checksumTemp = viewModel.checksumTemp
    }

    /**
     * With arguments, a factory seeds the view model with id, URL, save flag and pager flag.
     * ViewModelProvider returns the existing instance on recreation, so these values apply only
     * the first time. The pager's view model is looked up only when there is a parent fragment,
     * and any exception is logged.
     */
    private fun initViewModel() {
        viewModel = when (arguments) {
            null -> ViewModelProvider(this).get(PortadaFragmentViewModel::class.java)
            else -> ViewModelProvider(this, PortadaFragmentViewModel.Factory(
                    requireArguments().getInt(KEY_ID_PORTADA),
                    requireArguments().getString(KEY_URL_PORTADA),
                    requireArguments().getBoolean(KEY_SAVE_TO_DB), requireArguments().getBoolean(KEY_FOR_PAGER))).get(PortadaFragmentViewModel::class.java)
        }
        try {
            viewModelPager = when (parentFragment) {
                null -> null
                else -> ViewModelProvider(requireParentFragment()).get(PortadaPagerFragmentViewModel::class.java)
            }
        } catch (e: Exception) {
            Log.w(TAG, "PortadaFragment exist outside PortadaPagerFragment")
        }
    }

    /**
     * Takes articles kept in the view model; when they exist, the checksum is reloaded from the
     * database. The loading animation starts, then the code downloads if the data is stale or
     * empty, or shows it at once. For example, data 2 minutes old with a 3-minute cache is shown
     * without a download.
     */
    private fun loadContent(view: View) {
        lstArticulos = viewModel.getArticlesList()
        if (!Utilities.isNullorEmptyList(lstArticulos)) { //ya tenemos artics de memoria
            checksum = Utils.getDataManager(context).getCheckSum(idPortada) // asignamos el checksum que leemos de la DB.
            viewModel.checksum = checksum
        }
        val mDm: DataBaseManager = Utils.getDataManager(view.context)
        seccion = mDm.getSeccion(idPortada)
        setLoadingAnimation(true, view)
        // Logica para actualizar la seccion
        if (!isFresh() || Utilities.isNullorEmptyList(lstArticulos)) {
            downloadFromWeb()
        } else {
            MainActivity.getInstance().dismissSnackbar()
            viewModel.setArticlesList(lstArticulos)
            swapData(view)
            adConfigs = mDm.getAdConfigsSeccion(idPortada.toString())
            fetchAdArco(view)
        }
    }

    /**
     * With portadaTimestamp 0, the difference is the full current time, so this is false.
     */
    private fun isFresh(): Boolean {
        return System.currentTimeMillis() - portadaTimestamp < timeCacheSeccion
    }

    /**
     * Online, it derives the checksum URL by replacing ".json", so ".../portada.json" becomes
     * ".../portada_checksum.json", then requests it on the IO dispatcher. Offline, it stops the
     * spinner, shows a snackbar anchored on the activity's ad container if one is found, and reads
     * the database.
     */
    private fun downloadFromWeb(fromPullToRefresh: Boolean = false) {
        val isOnline = Connectivity.isOnline(requireContext())
        if (isOnline) {
            val url = urlPortada.replace(".json", "_checksum.json")
            jChecksum = JSONObject()
            CoroutineScope(Dispatchers.IO).launch{
                downloadChecksumBody(url,this@PortadaFragment)
            }
        } else {
            swipeRefreshLayout.isRefreshing = false
            val v = activity?.findViewById<View>(R.id.Portada_lyt_adContainer)
            if (v != null) {
                Snackbar.make(v, getString(R.string.msg_no_internet), Snackbar.LENGTH_LONG).show()
            }
            loadFromDB()
        }
    }

    /**
     * The interactive section id gets a synthetic Seccion and reads its list synchronously. Any
     * other id of 0 or less is replaced by the configured VAL_ID_PORTADA_TR. The database is then
     * read on a background coroutine, with the callback running on the main thread.
     */
    private fun loadFromDB() {
        if (idPortada == PORTADA_INTERACTIVA) {
            val view: View? = view
            if (view == null) return

            seccion = Seccion()
            seccion!!.id = PORTADA_INTERACTIVA
            seccion!!.nombre = "Interactivos"
            lstArticulos = Utils.getDataManager(view.context).portadaInteractiva
            viewModel.setArticlesList(lstArticulos)
            portadaTimestamp = System.currentTimeMillis()
            swapData(view)
        } else {
            if (idPortada <= 0) {
                idPortada = Utilities.coarseInt(Utils.getDataManager(context).getConfig(Config.VAL_ID_PORTADA_TR), 0)
            }
            LoadSectionFromDbThread(context, idPortada, false) { lstArts, listAdConfigs, _ ->
                if (!Utilities.isNullorEmptyList(lstArts)) {
                    lstArticulos = lstArts
                    viewModel.setArticlesList(lstArts)
                    adConfigs = listAdConfigs
                    checksum = Utils.getDataManager(context).getCheckSum(idPortada)
                    viewModel.checksum = checksum
                    // A database load counts as fresh from now, so isFresh will skip downloads for
                    // timeCacheSeccion.
                    portadaTimestamp = System.currentTimeMillis()
                    viewModel.timeStamp = portadaTimestamp
                    swapData(view)
                    fetchAdArco(view)
                    // Sends an analytics hit for the section's canonical URL, using the configured
                    // username and site group, only while the fragment still has a context.
                    val context = context
                    if (context != null) {
                        val cxUsername = Utils.getDataManager(context).getConfig(Config.CX_USERNAME)
                        val cxsitegroupId = Utils.getDataManager(context).getConfig(Config.CX_SITEGROUP_ID)
                        GRCxense.sendCXenseHit(cxUsername, "api&user&CXENSE_API_KEY_PLACEHOLDER",
                                cxsitegroupId, Utils.getDataManager(context).getUrlCanonica(idPortada), Utilities.getReffpUser(context), context.getString(R.string.idgrupo))
                    }
                } else {
                    Log.e(TAG, "(DB) Loading failed, no data. id:$idPortada")
                }
            }.start()
        }
    }

    /**
     * Builds the header from the Seccion stored in the database, not from the downloaded header
     * field. lecturaSinc is true when this id equals ID_PORTADA_PLAY (-1 when unset or
     * unparsable). toList passes the adapter a new list, so later changes to lstArticulos do not
     * reach it. Also updates the home-screen widget and hides the loading animation.
     */
    private fun swapData(vi: View?) {
        if (vi == null) return
        val mDm = Utils.getDataManager(vi.context)
        val seccion = mDm.getSeccion(idPortada)
        val descripcion = seccion?.description
        val imagenSec = seccion?.headerUrl
        val logoSec = seccion?.logoUrl
        val nombreSec = seccion?.nombre
        val urlCanonica = seccion?.urlCanonica
        if (mAdapter != null) {
            val lecturaSinc = idPortada == Utilities.coarseInt(mDm.getConfig(Config.ID_PORTADA_PLAY), -1)
            val mHeader = Header()
            mHeader.setName(nombreSec)
            mHeader.setBkgUrl(imagenSec)
            mHeader.setLogoUrl(logoSec)
            mHeader.setDescription(descripcion)
            mHeader.setUrlCanonica(urlCanonica)
            mAdapter!!.swapData(lstArticulos?.toList(), mHeader, lecturaSinc)
        }
        WidgetConfigurationActivity.updateDataOnWidget(requireContext())
        setLoadingAnimation(false, vi)
    }

    /**
     * Shows or hides the black overlay and pulsing image together; hiding also clears the pulse
     * animation.
     */
    private fun setLoadingAnimation(isLoading: Boolean, vi: View?) {
        if (vi == null) return
        val blackFrame = vi.findViewById<FrameLayout>(R.id.black_frame)
        val imageLoading = vi.findViewById<ImageView>(R.id.img_loading)
        blackFrame.visibility = if (isLoading) View.VISIBLE else View.GONE
        imageLoading.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) Utils.startAnimation(vi.context, imageLoading, R.anim.pulse) else imageLoading.clearAnimation()
    }

    /**
     * Returns true when the arco should show. The pattern joins the ad type, section id and nexus
     * indices, for example type 1, section 42 and indices [3, 5] give "1-42-3:5". adsShowed lives
     * in PortadaAdapter's companion, so a pattern shows once across all fragments unless
     * adShowAlways is set.
     */
    fun shouldShowArco(ad: AdConfig): Boolean {
        //This flag disables ad pattern.
        //Next code will define if show
        //the ad every time a section is selected.
        if (ad.adShowAlways) return true
        val defaultPattern = "${ad.adType}-$idPortada-${ad.arrNexusIndex?.joinToString(":")}"
        return if (PortadaAdapter.adsShowed.contains(defaultPattern)) false else {
            PortadaAdapter.adsShowed.add(defaultPattern)
            true
        }
    }

    /**
     * Loads the articles and ad configs of a section from the database.
     *
     * @param idPortada      section id
     * @param lsListener     receives the loaded articles and ad configs on the main thread
     */
    private class LoadSectionFromDbThread
    (private var context: Context?, private val idPortada: Int, val isFresh: Boolean, var lsListener: LoadSectionListener?) {
        // Receives the loaded articles and ad configs, together with the isFresh flag passed to
        // the constructor.
        fun interface LoadSectionListener {
            fun OnArticlesReady(lstArts: List<ArticuloBase>, adConfigs: List<AdConfig>, isFresh: Boolean)
        }

        // Reads articles and ad configs on the IO dispatcher, delivers them on the main thread
        // when a listener is set, and then drops the context reference.
        fun start() {
            CoroutineScope(Dispatchers.IO).launch {
                //loading articles from data base
                val manager = Utils.getDataManager(context)
                val lstArticles = manager.getArticulos(idPortada)
                val lstAds = manager.getAdConfigsSeccion(idPortada.toString())
                lsListener?.let {
                    withContext(Dispatchers.Main){
                        it.OnArticlesReady(lstArticles,lstAds,isFresh)
                    }
                }
                context = null
            }
        }

    }

    /**
     * Keys for the arguments bundle that getInstance writes and initViewModel reads.
     */
    companion object {
        val TAG = "PortadaFragment"
        const val KEY_URL_PORTADA = "urlPortada"
        const val KEY_ID_PORTADA = "idPortada"
        const val KEY_SAVE_TO_DB = "saveToDB"
        const val KEY_FOR_PAGER = "forPager"
        const val KEY_FEEDURL = "feedURL"
        const val ON = "1"
        /**
         * Section id that loadFromDB serves from the data manager's interactive list instead of
         * the database section tables.
         */
        const val PORTADA_INTERACTIVA = 9797171

        /**
         * Replaces "[contexto]" with the context section name from AppExpMgr when one exists.
         * Either way the fragment is marked personalized, and this flag is set on the instance
         * rather than in the arguments bundle. Id, URL, save flag and pager flag go into the
         * arguments, which initViewModel reads.
         */
        @JvmStatic
        fun getInstance(idPortada: Int, urlPortada: String, saveToDB: Boolean, forPager: Boolean = false): PortadaFragment {
            val portadaFragment = PortadaFragment()
            val arg = Bundle()
            val url: String
            if (urlPortada.contains("[contexto]")) {
                val contextSection = AppExpMgr.get()?.getContextSection(idPortada.toString())
                if (contextSection != null) {
                    url = urlPortada.replace("[contexto]", contextSection.name!!)
                    Log.i(TAG, "idPortada: $idPortada urlPortada: [contexto] $url")
                } else url = urlPortada
                portadaFragment.isPersonalizada = true
            } else url = urlPortada
            arg.putInt(KEY_ID_PORTADA, idPortada)
            arg.putString(KEY_URL_PORTADA, url)
            arg.putBoolean(KEY_SAVE_TO_DB, saveToDB)
            arg.putBoolean(KEY_FOR_PAGER, forPager)
            portadaFragment.arguments = arg
            return portadaFragment
        }
    }
}
