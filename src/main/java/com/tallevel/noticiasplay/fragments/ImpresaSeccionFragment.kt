/*
 * Shows one section of the printed edition as pages in a ViewPager2, loads that section's article
 * and multimedia XML, places an ad, sends stats hits, and moves to the previous or next section
 * when the user drags past either end. loadSeccion is the central step: it stores the section,
 * finds its index among the publication's section ids, starts both downloads and resets the pager,
 * and executeNavigation reuses it to switch sections. The page-change callback turns pager items
 * into page indices, toggles the media button and reports each page shown. The current item lives
 * in the companion pagePosition, which every instance shares. onPause turns it into a page index
 * and onResume turns it back into a pager item, so the two conversions must stay inverse.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.ads.CustomBaseWebViewClient
import com.tallevel.grdroid.cierre.paywall.CierreFragment
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.ImpresaActivity
import com.tallevel.noticiasplay.adapters.ImpresaPdfPagerAdapter
import com.tallevel.noticiasplay.client.CustomWebViewClient
import com.tallevel.noticiasplay.dialogs.ImpresaMultimediaDialog
import com.tallevel.noticiasplay.dialogs.ImpresaShareDialog
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import com.tallevel.noticiasplay.objects.ImpresaMedia
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.parser.ImpresaMMediaHandler
import com.tallevel.noticiasplay.parser.PaginasEIContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.NestedScrollableHost
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.ImpresaSeccionFragmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ImpresaSeccionFragment : CierreFragment() {

    /**
     * Set in onCreateView and nulled in onDestroyView, so every use checks for null first.
     */
    private var viewPager: ViewPager2? = null
    private var impresaPdfPagerAdapter: ImpresaPdfPagerAdapter? = null
    /**
     * Section being shown; getInstance sets it before the view exists, onCreateView then takes the
     * view model's copy, and loadSeccion replaces it on navigation.
     */
    private var seccion: ImpresaSeccion? = null
    /**
     * Index of the current section inside sections; findId sets it and executeNavigation moves it
     * by one in either direction.
     */
    private var actualPos = 0
    /**
     * Section ids of the publication in the order the data manager returns them; previous and next
     * navigation walk this array.
     */
    private var sections: Array<String> = arrayOf()
    /**
     * True only in landscape when the section allows joined pages; it changes how pager items map
     * to page indices everywhere in this class.
     */
    private var isPaginasUnidas = false
    /**
     * Set to true in onCreateView; showFabPlay shows the button only while it is true, and the ad
     * callbacks change overscroll only while it is false.
     */
    private var menuVisible = false
    private lateinit var viewModel: ImpresaSeccionFragmentViewModel
    private var impresaShareDialog: ImpresaShareDialog? = null

    /**
     * Registered in onResume and unregistered in onPause, so page events are handled only while
     * the fragment is resumed.
     */
    private val pageListener: ViewPager2.OnPageChangeCallback =
        object : ViewPager2.OnPageChangeCallback() {
            // Last scroll state seen, kept so a drag that ends without a page change can be told
            // apart from a normal swipe.
            var previousState = 0
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Stores the pager item in the shared pagePosition, then maps it to a page index; for
            // example, with joined pages item 1 maps to (1 - 1) * 2 + 1 = 1.
            override fun onPageSelected(position: Int) {
                pagePosition = position
                val activity = activity
                if (activity is ImpresaActivity) {
                    val posit: Int = if (isPaginasUnidas) {
                        if (position == 0) 0 else (position - 1) * 2 + 1
                    } else {
                        pagePosition
                    }
                    activity.updateSectionPosition(seccion!!, posit)
                    // The media button is offered only when the page has at least one article and
                    // a non-empty multimedia list.
                    val showFab = seccion!!.paginas[posit].cantArticulos > 0 && !Utils.isNullorEmptyList(seccion!!.paginas[posit].multimedia)
                    showFabPlay(showFab)
                    val pagina = seccion!!.paginas[posit]
                    // Page view stat carrying the page number, section name, publication date
                    // passed through Utilities.dateFormatter with the two patterns, and the cover
                    // image URL.
                    Utils.sendInfostats(context,
                        "68",
                        "CMSEI_159_1",
                        pagina.infostatsFechapub,
                        seccion!!.isLibre,
                        "grcd1=eipagina:" + pagina.numPag + "&grcd2=eiseccion:" + seccion!!.nombre + "&grcd3=eidate:" + Utilities.dateFormatter(
                            "yyyyMMdd", "yyyy-MM-dd hh:mm:ss",
                            seccion!!.fechaPublicacion
                        ) + "&grcd4=eipdf:" + seccion!!.urlImgPortada
                    )

                    // Cxense hit for the page's canonical URL, with user name and site group read
                    // from the data manager's config.
                    GRCxense.sendCXenseHit(
                        Utils.getDataManager(
                            activity
                        ).getConfig(Config.CX_USERNAME), "YOUR_CXENSE_API_KEY",
                        Utils.getDataManager(
                            activity
                        ).getConfig(Config.CX_SITEGROUP_ID),
                        pagina.urlCanonica, Utilities.getReffpUser(activity),
                        getString(R.string.idgrupo)
                    )
                }
            }

            // Detects a pull past the first or last item and turns it into section navigation.
            override fun onPageScrollStateChanged(state: Int) {
                val total = (viewPager?.adapter as ImpresaPdfPagerAdapter).total
                Log.d(
                    TAG, "Index:: " + pagePosition + " | state:: " + state + " | prevState:: "
                            + previousState
                )
                // State 1 is dragging and 0 is idle; going straight from dragging to idle on an
                // edge item means the pager could not move, unlike a real page change, which
                // passes through settling first.
                if ((pagePosition >= total - 1 || pagePosition <= 0) && previousState == 1 && state == 0) {
                    Log.d(
                        TAG, "OVERSCROLL:: " + NestedScrollableHost.direction
                                + " Index:: " + pagePosition + " | state:: " + state
                                + " | prevState:: " + previousState
                    )
                    // Direction comes from NestedScrollableHost's shared field: LEFT on item 0
                    // loads the previous section, and RIGHT on the last item loads the next;
                    // anything else is ignored.
                    if (pagePosition == 0 && NestedScrollableHost.direction == NestedScrollableHost.SwipeDirection.LEFT) {
                        CoroutineScope(Dispatchers.Main).launch {
                            executeNavigation(0)
                        }
                    } else if (pagePosition >= total - 1 && NestedScrollableHost.direction == NestedScrollableHost.SwipeDirection.RIGHT
                    ) {
                        CoroutineScope(Dispatchers.Main).launch {
                            executeNavigation(1)
                        }
                    }
                }
                // Saved after the check so the next state change is compared against this one.
                previousState = state
            }
        }
    /**
     * Click handler for the media button; does nothing once the fragment's view is gone.
     */
    private val mediaButton = View.OnClickListener {
        if (view != null) {
            openMediaMenu()
        }
    }

    /**
     * The page shown at pagePosition. With joined pages, item 0 is the single cover page and item
     * n covers pages 2n-1 and 2n, so the left page 2n-1 is given.
     */
    private fun paginaActual(): Int =
        if (isPaginasUnidas && pagePosition > 0) (pagePosition - 1) * 2 + 1 else pagePosition

    /**
     * Opens the multimedia dialog for the current page. The index is clamped to the last page, for
     * example 11 with 10 pages becomes 9, and an empty page list gives -1, so nothing opens.
     */
    private fun openMediaMenu() {
        if (view != null) {
            val pagePos = paginaActual()
            val pagPosition = if (pagePos < seccion!!.paginas.size) {
                pagePos
            } else {
                seccion!!.paginas.size - 1
            }
            if (pagPosition >= 0) {
                val multimedia = seccion?.paginas?.get(pagPosition)?.multimedia
                if (!Utils.isNullorEmptyList(multimedia)) {
                    val dialog = ImpresaMultimediaDialog()
                    dialog.setMedia(multimedia)
                    // The dialog needs the activity's fragment manager, so it is skipped when the
                    // fragment is detached.
                    if (activity != null) {
                        dialog.show(activity!!.supportFragmentManager, "ImpresaDialog")
                    }
                }
            }
        }
    }

    /**
     * The show argument only matters when the current page has multimedia and menuVisible is true;
     * every other path hides the button.
     */
    private fun showFabPlay(show: Boolean) {
        val mainView = view
        if (mainView != null) {
            if (seccion != null && !Utils.isNullorEmptyList(seccion!!.paginas)) {
                val pagina = paginaActual()
                if (pagina < seccion!!.paginas.size) {
                    if (!Utils.isNullorEmptyList(seccion!!.paginas[pagina].multimedia) && menuVisible) {
                        mainView.findViewById<View>(R.id.ImpresaPDF_fab_media).visibility =
                            if (show) View.VISIBLE else View.GONE
                        // Returning here skips the hide below, which applies to every other case.
                        return
                    }
                }
            }
            mainView.findViewById<View>(R.id.ImpresaPDF_fab_media).visibility = View.GONE
        }
    }

    /**
     * Shows an ad in the ad container unless the user profile rules ads out. Config type 1 uses an
     * AdvertisementNexus view; any other type uses a web Advertisement built from a processed URL.
     * Both share one close listener, and ad heights are passed to the pager adapter as overscroll
     * so pages can scroll clear of the ad.
     */
    private fun downloadAdvertisement(mainView: View?) {
        if (!Utils.showAdsByUserProfile(activity, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }
        if (mainView != null) {
            val context = mainView.context
            val dm = Utils.getDataManager(context)
            // Screen density, used to turn pixels into dp for the ad URL and ad dp sizes back into
            // pixels.
            val density = Screen.getDensidad(context)
            val adc = dm.getAdConfig(
                seccion!!.nexusIds, null, 1, 0,
                Config.AD_IMPRESA
            )
            Log.i(TAG, "AdType: " + adc.adType)

            // true when ad is appnexus
            val isAnNexus = adc.adType == 1
            // When the config says not to show the ad, nothing is added, including the indicator
            // at the end.
            if (adc.shouldShowAd(adc.getPlacement(context), isAnNexus)) {
                val adContainer =
                    mainView.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
                // Looks the container up again from the current view rather than using the
                // captured one, so a close after the view is destroyed does nothing.
                val onCloseListener = View.OnClickListener { v: View ->
                    val mainView = view
                    if (mainView != null) {
                        val adContainer =
                            mainView.findViewById<ViewGroup>(R.id.ImpresaPdf_lyt_adContainer)
                        adContainer.visibility = View.GONE
                        adContainer.removeAllViews()
                        if (viewPager != null) {
                            val adapter = viewPager!!.adapter
                            if (adapter is ImpresaPdfPagerAdapter) {
                                // Closing the ad resets the adapter's overscroll to 1 instead of
                                // the ad's height.
                                adapter.setOverScroll(1)
                            }
                        }
                        // Stores the close time under the impresa ad key.
                        Utils.getDataManager(v.context)
                            .saveAdConfigTimestamp(Config.AD_IMPRESA, System.currentTimeMillis())
                    }
                }
                // Section name used as the ad category, or empty when there is no section.
                val cat = if (seccion != null) seccion!!.nombre else ""
                if (isAnNexus) {
                    Log.i(TAG, "Ad AppNexus")
                    if (adc.hasPlacements()) {
                        Log.d(
                            TAG, "EdicionImpresaFragment adc.adBrowseOut : "
                                    + adc.adBrowseOut + " | AD_OPEN_EX_BROWSER:"
                                    + dm.getConfig(Config.AD_OPEN_EX_BROWSER)
                        )
                        // The ad opens links externally when either the global config value is "1"
                        // or this ad's adBrowseOut is 1.
                        if ("1" == dm.getConfig(Config.AD_OPEN_EX_BROWSER) ||
                            1 == adc.adBrowseOut
                        ) {
                            adc.setOpenExBrowser(true)
                        } else {
                            adc.setOpenExBrowser(false)
                        }
                        val anNexus = AdvertisementNexus.getInstance(
                            mainView.context, adc
                        )
                        anNexus.setAdvertisementListener(object :
                            AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(an: AdvertisementNexus?) {
                                Log.i(
                                    "AdvertisementNexus",
                                    "ImpresaSeccion onAdLoaded()."
                                )
                                // Overscroll is the ad height for the container width minus the
                                // close button overlap; for example, 250 minus 30 gives 220.
                                if (!menuVisible) {
                                    if (viewPager != null) {
                                        val adapter = viewPager!!.adapter
                                        if (adapter is ImpresaPdfPagerAdapter) {
                                            if (an != null) {
                                                val overScroll =
                                                    an.getAdHeight(adContainer.measuredWidth) -
                                                            an.buttonOverlap
                                                adapter.setOverScroll(overScroll)
                                            }
                                        }
                                    }
                                }
                            }

                            override fun onAdFailed() {
                                Log.e(
                                    "AdvertisementNexus",
                                    "ImpresaSeccion onAdFailed()... Hide Advertisement View."
                                )
                                // A failed load only hides the container; the overscroll is left
                                // as it was.
                                adContainer.visibility = View.GONE
                            }
                        })
                        anNexus.setCloseListener(onCloseListener)
                        // Clears any Nexus ad already in the container before sizing it to the new
                        // ad's height and adding it.
                        AdvertisementNexus.destroyNexus(adContainer)
                        adContainer.layoutParams.height = anNexus.getAdHeight(adContainer.measuredWidth)
                        adContainer.addView(anNexus)
                    }
                } else {
                    Log.i(TAG, "Ad legacy or Promo.")
                    // A fixed ad gets its container height and overscroll at once; otherwise the
                    // container starts at height 0 and grows in refreshView once the ad's HTML
                    // size is known.
                    val siempreVisible = adc.isSiempreVisible
                    var url: String? = null
                    // Screen size in dp, for example 1080 pixels at density 3.0 gives 360.
                    val width = (Screen.getWidth(context) / density).toInt()
                    val height = (Screen.getHeight(context) / density).toInt()
                    val section: String? = null
                    url = Utils.processAdUrl(
                        mainView.context, adc.url, width,
                        height, cat, section
                    )
                    val ignoreDomains = dm.getConfig(Config.VAL_IGNORE_DOMAINS)
                    val customBaseWebViewClient: CustomBaseWebViewClient = CustomWebViewClient()
                    val adListener: ADListener = object : ADListener {
                        // A view can have only one parent, so the ad is removed from any previous
                        // parent before being added to the cleared container, then centered when
                        // it is a fixed ad.
                        override fun onADSuccess(advert: BaseAdvertisement) {
                            val mainView = view
                            if (mainView != null) {
                                val rlContainer =
                                    mainView.findViewById<RelativeLayout>(R.id.ImpresaPdf_lyt_adContainer)
                                rlContainer.removeAllViews()
                                val parent = advert.viewParent
                                if (parent != null) {
                                    (parent as ViewGroup).removeAllViews()
                                }
                                rlContainer.addView(advert.view)
                                if (siempreVisible) {
                                    val lp =
                                        advert.layoutParams as RelativeLayout.LayoutParams
                                    lp.addRule(RelativeLayout.CENTER_IN_PARENT)
                                }
                            }
                        }

                        // Resizes only when the container's first child is an Advertisement and
                        // the menu is not visible. For example, an HTML height of 50 at density
                        // 2.0 gives a 100 px ad and a 124 px container, which adds a 12 dp margin.
                        override fun refreshView(advert: BaseAdvertisement) {
                            val mainView = view
                            if (mainView != null) {
                                val rlContainer =
                                    mainView.findViewById<RelativeLayout>(R.id.ImpresaPdf_lyt_adContainer)
                                if (rlContainer.childCount > 0 && rlContainer.getChildAt(0) is Advertisement && !menuVisible) {
                                    val view = rlContainer.getChildAt(0)
                                    if (view is Advertisement) {
                                        val adHeight = advert.htmlHeight
                                        val heightContainer = (adHeight * density).toInt()
                                        val heightScroll = (heightContainer + 12 * density).toInt()
                                        // A height of zero or less leaves the sizes alone, though
                                        // a layout pass is still requested.
                                        if (heightContainer > 0) {
                                            advert.layoutParams.height =
                                                RelativeLayout.LayoutParams.WRAP_CONTENT
                                            view.setDimens(
                                                (advert.htmlWidth * density).toInt(),
                                                heightContainer
                                            )
                                            // Only non-fixed ads grow the container and change
                                            // overscroll; fixed ones keep the height set when they
                                            // were created.
                                            if (!siempreVisible) {
                                                rlContainer.layoutParams.height = heightScroll
                                                rlContainer.visibility =
                                                    View.VISIBLE
                                                if (viewPager != null) {
                                                    val adapter = viewPager!!.adapter
                                                    if (adapter is ImpresaPdfPagerAdapter) {
                                                        adapter.setOverScroll(heightContainer)
                                                    }
                                                }
                                            }
                                        }
                                        rlContainer.requestLayout()
                                    }
                                }
                            }
                        }
                    }
                    // Builds the web ad from the processed URL with this listener and web view
                    // client; the listener callbacks then place and size it.
                    val adview = Advertisement.getInstance(
                        context, url, adc, adListener,
                        ignoreDomains, false,
                        customBaseWebViewClient
                    )
                    adview.setCloseListener(onCloseListener)
                    if (siempreVisible) {
                        val heightContainer = adc.getAdContainerHeight(context)
                        adContainer.layoutParams.height = heightContainer
                        if (viewPager != null) {
                            val adapter = viewPager!!.adapter
                            if (adapter is ImpresaPdfPagerAdapter) {
                                adapter.setOverScroll(heightContainer)
                            }
                        }
                    } else {
                        adContainer.layoutParams.height = 0
                    }
                    // The ad view starts at height 0 until refreshView switches it to wrap its
                    // content.
                    adview.layoutParams.height = 0
                }
                // Runs for both ad types once the ad has been set up.
                AdConfig.attachIndicator(adc.adType, adContainer, adc)
            }
        }
    }

    /**
     * Fetches the section's article XML from URL_IMPRESA/fechaPublicacion/id.xml (id 12 gives
     * .../12.xml), parses it into a list of pages, and copies each page's articles onto the
     * current section.
     */
    private fun downloadNoticias(context: Context, id: String, pagePosit: Int) {
        var url = Utils.getDataManager(context).getConfig(Config.URL_IMPRESA)
        url = url + "/" + seccion!!.fechaPublicacion + "/" + id + ".xml"
        Log.i(TAG, "downloadNoticias() url : $url")

        val paginas: MutableList<ImpresaPagina> = ArrayList()
        // The section is captured so a download that finishes after navigation to another section
        // is dropped instead of filling the wrong pages.
        val seccionDescarga = seccion
        Net.downloadXML(
            url,
            Xml.Encoding.UTF_8,
            PaginasEIContentHandler(paginas),
            object : DownloadListener {
                override fun onXMLReady(result: Boolean) {
                    if (seccion !== seccionDescarga) return
                    // Articles are copied into the section's pages before saving, because
                    // saveArticles reads them from there.
                    fillArticles(paginas)
                    saveArticles(seccion!!.paginas)
                    val act = activity
                    if (act is ImpresaActivity) {
                        if (!Utilities.isNullorEmptyList(seccion!!.paginas)) {
                            act.updateSectionPosition(seccion!!, pagePosit)
                        }
                    }
                }

                override fun onImagesReady() {
                    // Not implemented.
                }
            })
    }

    /**
     * Saves each page's articles on the IO dispatcher with the isToday flag, pausing WAIT_DEFAULT
     * between pages; an empty or null list saves nothing.
     */
    private fun saveArticles(paginas: List<ImpresaPagina>) {
        if (!Utils.isNullorEmptyList(paginas)) {
            CoroutineScope(Dispatchers.IO).launch {
                val dm = Utils.getDataManager(context)
                try {
                    for (pagina in paginas) {
                        val list = pagina.articulos
                        dm.saveArticulosEI(list, EdicionImpresaFragment.isToday())
                        delay(Utils.WAIT_DEFAULT.toLong())
                    }
                } catch (e: InterruptedException) {
                    Log.w("EISeccion", "IE saving articles to DB " + e.message)
                }
            }
        }
    }

    /**
     * Gives every page of the current section the downloaded articles with the same page number,
     * or an empty list when none match, so earlier articles are replaced either way.
     */
    private fun fillArticles(paginas: List<ImpresaPagina>) {
        if (seccion?.paginas != null) {

            for (pagina in seccion!!.paginas) {
                val articulos = getArticles(paginas, pagina.numPag)
                pagina.articulos = articulos
            }
        }
    }

    /**
     * The first downloaded page with a matching number wins; later duplicates are ignored.
     */
    private fun getArticles(
        paginas: List<ImpresaPagina>,
        numPag: Int
    ): List<ImpresaArticulo> {
        val articulos: List<ImpresaArticulo> = ArrayList()
        for (pagina in paginas) {
            if (numPag == pagina.numPag) {
                return pagina.articulos
            }
        }
        return articulos
    }

    /**
     * Downloads XML with multimedia information.
     *
     * @param context the context
     * @param id      the id
     * @param paginas the paginas
     */
    private fun downloadMedia(
        context: Context, id: String,
        paginas: List<ImpresaPagina>
    ) {
        val dm = Utils.getDataManager(context)
        // Same folder as the article XML but with an M suffix, so id 12 gives 12M.xml.
        var url = dm.getConfig(Config.URL_IMPRESA)
        url = (url + "/" + seccion!!.fechaPublicacion + "/"
                + id + "M.xml")
        // Filled by the parser, keyed by page number as a string.
        val media: MutableMap<String, List<ImpresaMedia>> = HashMap()
        Net.downloadXML(
            url,
            Xml.Encoding.UTF_8,
            ImpresaMMediaHandler(media),
            object : DownloadListener {
                // Attaches multimedia to the page list passed in at call time, then shows the
                // button and refreshes the activity's position only when the view exists and the
                // current page index is in range and has multimedia.
                override fun onXMLReady(result: Boolean) {
                    setMultimediaData(paginas, media)
                    val mainView = view
                    val pagina = paginaActual()
                    val seccionPaginasNotEmptyAndValidPagePosition = (seccion != null &&
                            !Utils.isNullorEmptyList(seccion!!.paginas)
                            && seccion!!.paginas.size > pagina)
                    if ((mainView != null && seccionPaginasNotEmptyAndValidPagePosition)
                        && !Utils.isNullorEmptyList(
                            seccion!!.paginas[pagina].multimedia
                        )
                    ) {
                        // Still subject to the menuVisible check inside showFabPlay.
                        showFabPlay(true)
                        val act = activity
                        if (act is ImpresaActivity) {
                            act.updateSectionPosition(seccion!!, pagina)
                        }
                    }
                }

                override fun onImagesReady() {
                    // Not implemented.
                }
            })
    }

    /**
     * Sets the multimedia data.
     *
     * @param paginas      the paginas
     * @param multimediaMap the multimedia map
     */
    private fun setMultimediaData(
        paginas: List<ImpresaPagina>,
        multimediaMap: Map<String, List<ImpresaMedia>>
    ) {
        // An empty map changes nothing; otherwise every page takes its entry, looked up with its
        // number as text (page 3 uses key "3"), or null when there is none.
        if (!Utils.isNullorEmptyList(paginas) && multimediaMap.isNotEmpty()) {
            for (pagina in paginas) {
                val multimedia = multimediaMap[pagina.numPag.toString()]
                pagina.multimedia = multimedia
            }
        }
    }

    /**
     * Method input the section id and return the position of the section on de array
     */
    private fun findId(id: String): Int {
        // Returns 0 when the id is not found or the array is empty, so an unknown id acts like the
        // first section; matching ignores case and the first match wins.
        var ret = 0
        var i = 0
        val size = sections.size
        while (i < size) {
            if (sections[i].equals(id, ignoreCase = true)) {
                ret = i
                break
            }
            i++
        }
        return ret
    }

    /**
     * Uses the given view or else the fragment's own view. A non-null newSeccion replaces the
     * section, reloads the section ids, finds its index, starts both downloads and recomputes the
     * joined-pages flag; a null one reapplies the current section. Then it resets the pager to
     * initialPage, shows the section name and sends stats.
     */
    fun loadSeccion(
        mainView: View?, initialPage: Int,
        newSeccion: ImpresaSeccion?
    ) {
        var mainView = mainView
        if (mainView == null) {
            mainView = view
        }
        if (mainView != null) {
            val context = mainView.context
            if (newSeccion != null) {
                seccion = newSeccion
                // Kept in the view model so onCreateView can read the section back after the view
                // is recreated.
                viewModel.impresaSeccion = newSeccion
                sections = Utils.getDataManager(context)
                    .getSeccionesIds(newSeccion.idPublicacion, EdicionImpresaFragment.isToday())
                actualPos = findId(newSeccion.id)
                downloadNoticias(context, newSeccion.id.toString(), initialPage)
                downloadMedia(context, newSeccion.id.toString(), newSeccion.paginas)
                // Computed before the adapter is updated below, so the pager reflects this
                // section's layout.
                isPaginasUnidas = Screen.isLandscape(context) && newSeccion.isPaginasUnidas
                val act = activity
                if (act is ImpresaActivity) {
                    act.updateSectionPosition(newSeccion, initialPage)
                }
            }
            if (viewPager != null) {
                // The adapter is attached and given the section before the item is set; the jump
                // is not animated.
                viewPager!!.setAdapter(impresaPdfPagerAdapter)
                if (impresaPdfPagerAdapter != null) {
                    impresaPdfPagerAdapter!!.updateSection(requireContext(), seccion)
                }
                viewPager!!.setCurrentItem(initialPage, false)
            }
            if (seccion != null) {
                val nom = seccion!!.nombre
                // Shown after WAIT_DEFAULT on the main thread, so the activity and view are
                // checked again after the delay.
                CoroutineScope(Dispatchers.Main).launch {
                    delay(Utils.WAIT_DEFAULT.toLong())
                    if (activity is ImpresaActivity && view != null) {
                        (activity as ImpresaActivity).showSnackbar(
                            Utilities.asUpperCaseFirstChar(nom!!),
                            0, true
                        )
                    }
                }
            }
        }
        // Stats are sent even when no view was available; the page number is one-based, so
        // initialPage 0 is reported as eipagina:1.
        if (seccion != null) {
            Utils.sendInfostats(context,
                "68",
                "CMSEI_159_1",
                null,
                seccion!!.isLibre,
                "grcd1=eipagina:" + (initialPage + 1) + "&grcd2=eiseccion:" + seccion!!.nombre + "&grcd3=eidate:" + Utilities.dateFormatter(
                    "yyyyMMdd", "yyyy-MM-dd hh:mm:ss",
                    seccion!!.fechaPublicacion
                ) + "&grcd4=eipdf:" + seccion!!.urlImgPortada
            )
            // Section-level Cxense hit using the section's canonical URL.
            GRCxense.sendCXenseHit(
                Utils.getDataManager(
                    activity
                ).getConfig(Config.CX_USERNAME), "YOUR_CXENSE_API_KEY",
                Utils.getDataManager(
                    activity
                ).getConfig(Config.CX_SITEGROUP_ID),
                seccion!!.urlCanonica, Utilities.getReffpUser(activity),
                getString(R.string.idgrupo)
            )
            // The page hit is sent only when initialPage is within the page count.
            if (initialPage >= 0 && initialPage < seccion!!.paginas.size) {
                GRCxense.sendCXenseHit(
                    Utils.getDataManager(
                        activity
                    ).getConfig(Config.CX_USERNAME), "YOUR_CXENSE_API_KEY",
                    Utils.getDataManager(
                        activity
                    ).getConfig(Config.CX_SITEGROUP_ID),
                    seccion!!.paginas[initialPage].urlCanonica,
                    Utilities.getReffpUser(activity), getString(R.string.idgrupo)
                )
            }
        }
    }

    /**
     * Uses reflection to reach the pager's private RecyclerView and its touch slop, then
     * multiplies the slop by 4, for example 8 px becomes 32 px, so a drag must travel further
     * before paging starts; each further call multiplies it again.
     */
    fun ViewPager2.reduceDragSensitivity() {
        val recyclerViewField = ViewPager2::class.java.getDeclaredField("mRecyclerView")
        recyclerViewField.isAccessible = true
        val recyclerView = recyclerViewField.get(this) as RecyclerView

        val touchSlopField = RecyclerView::class.java.getDeclaredField("mTouchSlop")
        touchSlopField.isAccessible = true
        val touchSlop = touchSlopField.get(recyclerView) as Int
        touchSlopField[recyclerView] =
            touchSlop * 4
    }

    /**
     * The media button is shown exactly when the ad is hidden, and an ad is fetched only when it
     * is being shown.
     */
    fun showAd(show: Boolean) {
        val mainView = view
        if (mainView != null) {
            showFabPlay(!show)
            val adContainer =
                mainView.findViewById<RelativeLayout>(R.id.ImpresaPdf_lyt_adContainer)
            adContainer.visibility = if (show) View.VISIBLE else View.GONE
            if (show) {
                downloadAdvertisement(mainView)
            }
        }
    }

    /**
     * Initializes the ViewModel instance for this fragment.
     */
    private fun initViewModel() {
        // ViewModelProvider returns the existing view model for this fragment when there is one,
        // so the factory's section is used only the first time.
        val factory = ImpresaSeccionFragmentViewModel.Factory(seccion)
        viewModel = ViewModelProvider(
            this,factory)[ImpresaSeccionFragmentViewModel::class.java]
    }

    /**
     * Order matters: the view model comes first so the section can be read back from it, the
     * adapter is built from that section, menuVisible is set before loadSeccion so the button
     * logic sees it, and loadSeccion opens at the shared pagePosition.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val mainView =
            inflater.inflate(R.layout.fragment_ei_pdf, container, false)
        initViewModel()
        viewPager = mainView.findViewById(R.id.ImpresaPdf_cvp_main)
        val context = mainView.context
        seccion = viewModel.impresaSeccion
        impresaPdfPagerAdapter = ImpresaPdfPagerAdapter(
            this,
            context,
            seccion
        )
        if (viewPager != null) {
            // The pager does not restore its own position; pagePosition does that job instead.
            viewPager!!.isSaveEnabled = false
            // Keeps two pages on each side built ahead of time.
            viewPager!!.offscreenPageLimit = 2
            viewPager!!.setAdapter(impresaPdfPagerAdapter)
        }

        createWebviewCierre(mainView, true)

        menuVisible = true
        loadSeccion(mainView, pagePosition, seccion)

        if (viewPager != null) {
            viewPager!!.reduceDragSensitivity()
        }

        // Tints the button icon with the accent color through SRC_IN and sets a black background.
        val fabMedia: FloatingActionButton = mainView.findViewById(R.id.ImpresaPDF_fab_media)
        val wMedia = fabMedia.drawable
        val filter: ColorFilter = PorterDuffColorFilter(
            ResourcesCompat.getColor(resources, R.color.colorAccent, null),
            PorterDuff.Mode.SRC_IN
        )
        wMedia.colorFilter = filter
        fabMedia.setImageDrawable(wMedia)
        fabMedia.backgroundTintList =
            ColorStateList.valueOf(ResourcesCompat.getColor(resources, R.color.black, null))
        fabMedia.setOnClickListener(mediaButton)
        setLoaded(true)
        return mainView
    }

    /**
     * With joined pages, turns the stored page index into a pager item, for example page 5 gives 5
     * / 2 + 1 = 3 and page 4 gives 2. The callback is registered after the jump, so restoring the
     * item sends no page-view stat.
     */
    override fun onResume() {
        if (isPaginasUnidas) {
            val isContentFirstHalf = pagePosition % 2
            pagePosition = pagePosition / 2 + isContentFirstHalf
        }
        if (viewPager != null) {
            viewPager!!.setCurrentItem(pagePosition, false)
        }
        if (viewPager != null) {
            viewPager!!.registerOnPageChangeCallback(pageListener)
        }
        val activity = activity
        if (activity is ImpresaActivity) {
            if (menuVisible) {
                showFabPlay(true)
            }
            if (seccion != null && !Utils.isNullorEmptyList(seccion!!.paginas)) {
                // The value passed here is the pager item, which can differ from the page index
                // when pages are joined.
                activity.updateSectionPosition(seccion!!, pagePosition)
            }
        }
        super.onResume()
    }

    /**
     * Stores the current item and, with joined pages, turns it into the left page index, for
     * example item 3 gives 5 and item 0 gives max(-1, 0) = 0.
     */
    override fun onPause() {
        if (viewPager != null) {
            pagePosition = viewPager!!.currentItem
            if (isPaginasUnidas) {
                pagePosition = kotlin.math.max(pagePosition * 2 - 1, 0)
                viewModel.pagePosition = pagePosition
            }
            viewPager!!.unregisterOnPageChangeCallback(pageListener)
        }
        super.onPause()
    }

    /**
     * Destroys any Nexus ad in the container, detaches the adapter, and drops the pager references
     * before the view goes away.
     */
    override fun onDestroyView() {
        if (view != null) {
            AdvertisementNexus.destroyNexus(
                view!!.findViewById(R.id.ImpresaPdf_lyt_adContainer)
            )
        }

        if (viewPager != null) {
            viewPager!!.adapter = null
        }
        viewPager = null
        impresaPdfPagerAdapter = null
        super.onDestroyView()
    }

    /**
     * Executes the next/previous action
     *
     * @param type `0` for the previous section or `1` for the next section
     * @return `false` if there is no previous/next section; otherwise, `true`.
     */
    fun executeNavigation(type: Int): Boolean {
        val mainView = view
        // This local shadows the field; the field changes only through loadSeccion.
        var seccion: ImpresaSeccion? = null
        var posit = 0
        var valid = false
        if (mainView != null) {
            valid = true
            when (type) {
                // Going back opens the previous section on its last page, or page 0 when it has no
                // pages; on the first section, false is returned.
                0 -> if (actualPos != 0) {
                    actualPos--
                    val manager = Utils.getDataManager(mainView.context)
                    seccion = manager.getSeccionEI(sections[actualPos], EdicionImpresaFragment.isToday())
                    if (!Utils.isNullorEmptyList(seccion.paginas)) {
                        posit = seccion.paginas.size - 1
                    }
                } else return false
                // A browsing behavior of 1 blocks moving forward but still returns true.
                1 -> if (this.seccion!!.browsingBehaviorToShow == 1) {
                    valid = false
                } else if (actualPos == sections.size - 1) {
                    return false
                } else {
                    // Going forward opens the next section on page 0.
                    actualPos++
                    val manager = Utils.getDataManager(mainView.context)
                    seccion = manager.getSeccionEI(sections[actualPos], EdicionImpresaFragment.isToday())
                }
            }
            if (seccion != null && valid) {
                loadSeccion(mainView, posit, seccion)
            }
        }
        return true
    }

    /**
     * Registered users are checked against isLibreReg and others against isLibre; with no section
     * the content counts as not free.
     */
    override fun getCloseBehavior(): CloseBehavior {
        val seccionName = if (seccion != null) seccion!!.nombre else null
        val isLibre: Boolean = if (CloseBehavior.isRegistered(context)) {
            seccion != null && seccion!!.isLibreReg
        } else {
            seccion != null && seccion!!.isLibre
        }
        return CloseBehavior.build(1)
            .sectionExperience(seccionName, isLibre)
            .notifyActivity(ImpresaActivity.TAG, seccionName)
    }

    /**
     * For example "EI:Deportes"; with no section the template prints "EI:null".
     */
    override fun trialContentId(): String {
        val seccionName = if (seccion != null) seccion!!.nombre else null
        return "EI:$seccionName"
    }

    /**
     * In double mode, when the current item equals half the page count, only page 2p-1 is shared,
     * for example item 6 with 12 pages shares page 11. On any other item but the first, a dialog
     * offers pages 2p-1 and 2p; otherwise pagePosition is shared directly. Errors are only logged.
     */
    fun createDialog(callback: Share.OnCompleteShare?) {
        try {
            if (ImpresaPdfPagerAdapter.isDoble()) {
                if (viewPager?.currentItem == seccion?.paginas?.size?.div(2)) {
                    val posit = pagePosition * 2 - 1
                    shareDialog(posit, callback)
                    return
                }
            }
            if (ImpresaPdfPagerAdapter.isDoble() && viewPager?.currentItem != 0) {
                impresaShareDialog = ImpresaShareDialog.getInstance(
                    pagePosition * 2 - 1, pagePosition * 2
                )
                impresaShareDialog!!.show(childFragmentManager, "ImpresaShareDialog")
            } else {
                shareDialog(pagePosition, callback)
            }
        } catch (e: Exception) {
            Log.e(TAG, "createDialog() " + e.message + " ")
        }
    }

    /**
     * Maps a page index to its double-mode pager item: 0 gives 0, and both 5 and 6 give 3.
     */
    fun generatePositionIfDouble(): Int {
        return if (pagePosition == 0) 0 else (pagePosition - 1) / 2 + 1
    }

    /**
     * A negative index is treated as 0; that page's tipoWss is passed to the share call under
     * SHARE_TIPOWSS.
     */
    fun shareDialog(i: Int, callback: Share.OnCompleteShare?) {
        val params = Bundle()
        val index = if (i < 0) 0 else i
        val tipoWss = seccion?.paginas?.get(index)?.tipoWss
        params.putString("SHARE_TIPOWSS", tipoWss)
        Share.getInstance(
            Utils.getShareConfigs(requireContext()),
            Utils.getShareKeys(requireContext())
        ).share(
            requireActivity(),
            params, 6, null, null,
            callback
        )
    }

    /**
     * pagePosition lives here, so every instance of this fragment reads and writes the same value.
     */
    companion object {
        val TAG = "ImpresaSeccionFragment"
        private var pagePosition = 0
        /**
         * Sets the section directly, before the view model exists; onCreateView later hands it to
         * the view model factory.
         */
        fun getInstance(seccion: ImpresaSeccion?): ImpresaSeccionFragment {
            val fragment = ImpresaSeccionFragment()
            fragment.seccion = seccion
            return fragment
        }

        /**
         * A negative value leaves pagePosition unchanged, but it is still forwarded as is to
         * EdicionImpresaFragment.setPageSelected.
         */
        fun setPagePosition(posit: Int) {
            pagePosition = if (posit >= 0) posit else pagePosition
            EdicionImpresaFragment.setPageSelected(posit)
        }
    }
}
