/*
 * Shows a printed newspaper edition: it fetches a list of issue groups, picks either today's issue
 * or one chosen on another screen, downloads that issue's sections and shows them through a view
 * model that feeds four Compose views. The usual path is onResume, then checkPermission, then
 * downloadEI, then onGroupsDownloaded when groups must be fetched first, then DownloadImpresa,
 * whose listener calls initData, which calls setData. The companion object holds state that every
 * instance shares: the today-or-past flag, the selected group and issue indexes, and a cached
 * group list with its timestamp. onCreateView reuses that cache while it is less than an hour old,
 * and onDestroyView stores it again. An advertisement is loaded into its own container next to the
 * issue, through either a Nexus view or an HTML ad, depending on the ad config.
 */
package com.tallevel.noticiasplay.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Xml
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.EdicionesAnterioresActivity
import com.tallevel.noticiasplay.activities.ImpresaActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.client.CustomWebViewClient
import com.tallevel.noticiasplay.interfaces.ChildClickListener
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.ImpresaGrupo
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.parser.GruposImpresaHandler
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.components.PrintedEditionHeader
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.components.PrintedIssue
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.components.PrintedRail
import com.tallevel.noticiasplay.printed_edition.printed_issue.ui.viewmodel.PrintedEditionViewModel
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.DownloadImpresa
import com.tallevel.noticiasplay.utilities.Utils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Keeps the sections of the issue on screen, split by publication type, plus two copies of the
 * group list. grupos is filtered and gruposCompletos is not. grupos and gruposCompletos are
 * lateinit and are assigned in onCreateView before any download can read them.
 */
class EdicionImpresaFragment : Fragment() {
    /**
     * Handed to DownloadImpresa, which fills it in place. It is read only after dListener reports
     * success. When it is non-empty and no forced download is asked for, downloadEI reuses it.
     */
    private val secciones: MutableList<ImpresaSeccion> = ArrayList()
    /**
     * Rebuilt by setData from secciones for entries whose idPublicacion is SECC_DIARIAS. Its size
     * bounds pageSelected in initData.
     */
    private val seccionDiaria: MutableList<ImpresaSeccion> = ArrayList()
    /**
     * Rebuilt by setData for SECC_SEMANALES entries. showSeccion searches it by name.
     */
    private val seccionSemanal: MutableList<ImpresaSeccion> = ArrayList()
    /**
     * Rebuilt by setData for SECC_MENSUALES entries. showSeccion searches it by name.
     */
    private val seccionMensual: MutableList<ImpresaSeccion> = ArrayList()
    /**
     * The group list with today's issue removed from the first group (see filterGroups).
     * fechaEdicion and feedUrl index into it with groupIndex and issueIndex, and the
     * other-editions screen receives it.
     */
    internal lateinit var grupos: MutableList<ImpresaGrupo>
    /**
     * Unfiltered group list as downloaded or restored. onDestroyView puts it back into the
     * companion cache when it is not empty.
     */
    private lateinit var gruposCompletos: MutableList<ImpresaGrupo>
    private lateinit var bkgButtonDark: Drawable
    /**
     * The dark pair of colours is what switchTheme applies when isDarkTheme is true. That happens
     * for past editions, because callers pass !isTodayEdition.
     */
    private var bkgColorDark = 0
    private var txtColorDark = 0
    private lateinit var bkgButton: Drawable
    private lateinit var icDrawer: Drawable
    private var bkgColor = 0
    private var txtColor = 0
    /**
     * Read from the arguments in onCreate. initData consumes it once, opening the named section
     * and then setting it back to false.
     */
    private var cameFromScheme = false
    private var impresaSeccionNombre: String? = null
    /**
     * Set to false when a download is forced and to true at the end of a non-empty initData.
     */
    private var loaded = false
    /**
     * URL of today's issue. It comes from the first issue of the first group, or from saved config
     * when no groups are available. feedUrl returns it while isTodayEdition is true.
     */
    private var urlToday: String? = null
    /**
     * Date of today's issue, in the same yyyyMMdd form that dateParser reads. fechaEdicion returns
     * it for today's edition.
     */
    private var todayDate: String? = null
    /**
     * Set only on the HTML ad path. refreshView reads it back to put the ad view into the
     * container.
     */
    private var advertisement: Advertisement? = null

    // UI
    private lateinit var cvHeaderButtons: ComposeView
    private lateinit var cvPrintedIssue: ComposeView
    private lateinit var cvPrintedRailWeeklies: ComposeView
    private lateinit var cvPrintedRailMonthlies: ComposeView

    // Formateadores de fecha
    private val dateParser = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
    /**
     * initData uses these three formatters on the date parsed by dateParser. monthParser's full
     * month name is uppercased in LOCALE_MX, dayParser gives the day without a leading zero, and
     * all three go to viewModel.updateDate.
     */
    private val monthParser = SimpleDateFormat("MMMM", Utils.LOCALE_MX)
    private val dayParser = SimpleDateFormat("d", Utils.LOCALE_MX)
    private val yearParser = SimpleDateFormat("yyyy", Utils.LOCALE_MX)

    // ViewModel
    internal val viewModel: PrintedEditionViewModel by viewModels()
    
    /**
     * Sections menu dialog. showSeccion dismisses it with state loss allowed and then clears the
     * reference.
     */
    internal var menuDialog: MenuDialogFragment? = null
    /**
     * One of the EI_* values. currentSelection tracks which header action is active.
     */
    internal var currentSelection: Int = 0
    /**
     * Holds the previous currentSelection while another screen or the sections menu is open. It is
     * restored when that screen is cancelled (onActivityResult) or when the sections dialog closes
     * (onDismissDialog).
     */
    internal var auxSelection: Int = 0

    /**
     * Loads the current issue into the screen. When no groups and no sections are known yet, it
     * fetches the group list first and continues in onGroupsDownloaded. Otherwise it either reuses
     * secciones or starts DownloadImpresa for url. Both paths end in initData.
     */
    internal fun downloadEI(v: View?, url: String?, forceDownload: Boolean) {
        // A forced download marks the screen as not loaded. The section list is then fetched again
        // even if secciones already has entries.
        if (forceDownload) {
            loaded = false
        }

        // The work runs on an IO coroutine. Every view change goes through showLoadingAnimation or
        // initData, which post to the main dispatcher.
        CoroutineScope(Dispatchers.IO).launch {
            showLoadingAnimation(v, true)

            // Both lists being empty means nothing has been fetched yet. The group list URL then
            // comes from config rather than from the url argument.
            if (Utils.isNullorEmptyList(grupos) && Utils.isNullorEmptyList(secciones)) {
                val urlGruposImpresa = Utils.getDataManager(v?.context).getConfig(Config.URL_IMPRESA_GRUPOS)
                // GruposImpresaHandler fills gruposList while the XML is parsed. The same list is
                // handed to onGroupsDownloaded when parsing ends.
                ArrayList<ImpresaGrupo>().let { gruposList ->
                    Net.downloadXML(
                        urlGruposImpresa,
                        Xml.Encoding.UTF_8,
                        GruposImpresaHandler(gruposList),
                        null,
                        object : DownloadListener {
                            override fun onXMLReady(success: Boolean) {
                                // The success flag is ignored here. A failed or empty parse
                                // reaches onGroupsDownloaded as an empty list, which it handles.
                                onGroupsDownloaded(gruposList)
                            }

                            override fun onImagesReady() {}
                        }
                    )
                }
            } else {
                // Cached sections are reused only when the caller did not force a download. An
                // empty secciones with some groups known also leads to a fresh download.
                if (!Utils.isNullorEmptyList(secciones) && !forceDownload) {
                    initData(v)
                } else {
                    // Downloads the sections for url and the selected date into secciones. It
                    // reports back through dListener.
                    DownloadImpresa(
                        activity,
                        url,
                        fechaEdicion,
                        secciones,
                        isTodayEdition,
                        dListener
                    ).start()
                }
            }
        }
        // The ad request starts at once on the calling thread and does not wait for the issue
        // download.
        downloadAdvertisement(v)
    }

    /**
     * Download callback for the issue sections. It does nothing once the fragment has no view. On
     * success it calls initData(null), which then falls back to requireView.
     */
    private val dListener = object : DownloadListener {
        override fun onXMLReady(success: Boolean) {
            view?.let {
                if (success) {
                    initData(null)
                } else {
                    Utilities.showCustomToast(it.context.getString(R.string.impresa_msg_nodescarga), 1, 1, it.context)
                }
            }
        }

        override fun onImagesReady() {}
    }

    /**
     * Fills Impresa_lyt_adContainer with either a Nexus ad (adType 1) or an HTML Advertisement. It
     * returns early when the user profile check fails, when no view is given, or when the ad
     * config says not to show the ad.
     */
    private fun downloadAdvertisement(v: View?) {
        if (!Utils.showAdsByUserProfile(activity, 2)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios!")
            return
        }

        if (v == null) return

        val c = v.context
        val density = Screen.getDensidad(c)
        val dataMgr = Utils.getDataManager(c)
        val adc = dataMgr.getAdConfig(Config.AD_IMPRESA_PORTADA)
        // adType 1 selects the Nexus path. Every other value uses the HTML Advertisement path.
        val isAdNexus = (adc.adType == 1)
        val placement = adc.getPlacement(c)

        if (!adc.shouldShowAd(placement, isAdNexus)) return

        // The close button hides and empties the container and saves the close time under the same
        // ad config key. It uses getView() when tapped, not the v captured here.
        val closeClickListener = View.OnClickListener { view ->
            getView()?.let { v ->
                v.findViewById<View>(R.id.Impresa_lyt_adContainer).visibility = View.GONE
                val layout = v.findViewById<ViewGroup>(R.id.Impresa_lyt_adContainer)
                layout.removeAllViews()
                Utils.getDataManager(view.context).saveAdConfigTimestamp(Config.AD_IMPRESA_PORTADA, System.currentTimeMillis())
            }
        }

        val layout = v.findViewById<ViewGroup>(R.id.Impresa_lyt_adContainer)
        if (isAdNexus) {
            if (adc.hasPlacements()) {
                val exBrowse = dataMgr.getConfig(Config.AD_OPEN_EX_BROWSER)
                Log.d(TAG, "EdicionImpresaFragment adc.adBrowseOut : ${adc.adBrowseOut} | AD_OPEN_EX_BROWSER:$exBrowse")
                // The ad opens in an external browser when either the global config value is the
                // string "1" or the ad's own adBrowseOut is 1.
                adc.setOpenExBrowser("1" == exBrowse || 1 == adc.adBrowseOut)

                val nexus = AdvertisementNexus.getInstance(c, adc)
                nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdFailed() {
                        layout.visibility = View.GONE
                    }
                })
                // The container height is taken from the Nexus ad for the current screen width
                // before the ad is added. If the ad later fails, the container is hidden.
                layout.layoutParams.height = nexus.getAdHeight(Screen.getWidth(c))
                // The previous Nexus ad in the container is destroyed before the views are removed
                // and the new one is added.
                AdvertisementNexus.destroyNexus(layout)
                layout.removeAllViews()
                layout.addView(nexus)
            }
        } else {
            layout.removeAllViews()

            // Screen size is converted from pixels to density-independent units for the ad URL.
            // For example, a 1080-pixel width at density 3.0 gives 360.
            val adWidth = (Screen.getWidth(c) / density).toInt()
            val adHeight = (Screen.getHeight(c) / density).toInt()
            val baseAdUrl = Utils.processAdUrl(v.context, adc.url, adWidth, adHeight, null, null)

            val domain = Utils.getDataManager(v.context).getConfig(Config.VAL_IGNORE_DOMAINS)
            
            advertisement = Advertisement.getInstance(v.context,baseAdUrl,adc,
                object : ADListener {
                    // Called when the HTML ad has its size. html dimensions are multiplied by
                    // density to get pixels (320 at density 2.0 gives 640). The container width
                    // becomes adWidth back in pixels, which is about the screen width, and the ad
                    // is centred in it.
                    override fun refreshView(advert: BaseAdvertisement) {
                        getView()?.let { fragmentView ->
                            advertisement?.let { ad ->
                                val adLayout = fragmentView.findViewById<RelativeLayout>(R.id.Impresa_lyt_adContainer)
                                adLayout.removeAllViews()
                                adLayout.addView(ad)
                                val height = (advert.htmlHeight * density).toInt()
                                val width = (advert.htmlWidth * density).toInt()
                                adLayout.layoutParams.width = (adWidth * density).toInt()
                                // Only ads that are not always visible switch to WRAP_CONTENT.
                                // Always-visible ads keep the fixed container height set below.
                                if (!adc.isSiempreVisible) {
                                    adLayout.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                                }
                                ad.setDimens(width, height)

                                (ad.view.layoutParams as RelativeLayout.LayoutParams).addRule(RelativeLayout.CENTER_IN_PARENT)
                                adLayout.requestLayout()
                            }
                        }
                    }

                    override fun onADSuccess(advert: BaseAdvertisement) {
                    }
                }, domain!!, false, CustomWebViewClient()
            )
            (advertisement as Advertisement).setCloseListener(closeClickListener)
            // Until refreshView runs, the container is either 0 pixels high (hidden) or, for
            // always-visible ads, the configured container height.
            layout.layoutParams.height = if (adc.isSiempreVisible) adc.getAdContainerHeight(c) else 0
        }
        // The ad indicator is attached on both the Nexus and the HTML paths, even when the Nexus
        // branch added nothing because there were no placements.
        AdConfig.attachIndicator(adc.adType, layout, adc)
    }

    /**
     * Receives the parsed group list. When it is non-empty, the list is stamped, cached in the
     * companion and filtered, and then the selected issue's sections are downloaded. When it is
     * empty, the sections are still downloaded with whatever feedUrl gives. A toast is shown first
     * only when today's date or URL is unknown.
     */
    internal fun onGroupsDownloaded(result: List<ImpresaGrupo>?) {
        view?.let { v ->
            if (Utils.isNullorEmptyList(result)) {
                if (Utilities.isNullorEmpty(todayDate) || Utilities.isNullorEmpty(urlToday)) {
                    Utilities.showCustomToast(getString(R.string.impresa_msg_nodescarga), 1, 1, v.context)
                    DownloadImpresa(activity, feedUrl, fechaEdicion, secciones, isTodayEdition, dListener).start()
                } else {
                    DownloadImpresa(activity, feedUrl, fechaEdicion, secciones, isTodayEdition, dListener).start()
                }
            } else {
                result?.let { groups ->
                    setGruposTst(System.currentTimeMillis())
                    setImpresaGrupoList(groups)
                    gruposCompletos = groups.toMutableList()
                    filterGroups(v.context, gruposCompletos)
                    DownloadImpresa(activity, feedUrl, fechaEdicion, secciones, isTodayEdition, dListener).start()
                }
            }
        }
    }

    /**
     * For today's edition this is todayDate. Otherwise it is the date of issue issueIndex in group
     * groupIndex of the filtered list, or null when either index is out of range. For example,
     * groupIndex 1 and issueIndex 2 select the third issue of the second group.
     */
    internal val fechaEdicion: String?
        get() {
            if (isTodayEdition) {
                return todayDate
            }
            val selectedGroup = grupos.getOrNull(groupIndex)
            val selectedIssue = selectedGroup?.issues?.getOrNull(issueIndex)
            return selectedIssue?.fecha
        }

    /**
     * Splits today's issue out of the groups. Both callers pass it only a non-empty list, which
     * the [0] lookups need. A null list instead restores today's URL and date from saved config
     * and leaves grupos empty.
     */
    private fun filterGroups(context: Context, gruposImpresa: List<ImpresaGrupo>?) {
        val dataMgr = Utils.getDataManager(context)
        if (gruposImpresa != null) {
            // The first issue of the first group is treated as today's edition. Its URL and date
            // are kept in fields and saved to config so that the null branch can use them later.
            grupos = ArrayList(gruposImpresa)

            // Guarda URL y fecha de la impresa de hoy
            gruposImpresa[0].issues?.get(0)?.let {
                urlToday = it.issueUrl
                todayDate = it.fecha
            }

            dataMgr.saveConfig(Config.URL_LAST_IMPRESA, urlToday, true)
            dataMgr.saveConfig(Config.VAL_LAST_IMPRESA_DATE, todayDate, true)

            // Saca edicion de hoy del primer grupo
            val grupoHoy = gruposImpresa[0]
            // The first group is replaced, at the same position, by a clone whose first issue is
            // removed. For example, a first group with three issues keeps two. A clone left with
            // no issues is dropped from the list altogether.
            grupos.remove(grupoHoy)

            val cloneSinHoy = grupoHoy.clone()
            grupos.add(0, cloneSinHoy)
            cloneSinHoy.issues?.removeAt(0)

            if (Utils.isNullorEmptyList(cloneSinHoy.issues)) {
                grupos.remove(cloneSinHoy)
            }
        } else {
            // Carga desde la configuracion guardada
            grupos = ArrayList()
            urlToday = dataMgr.getConfig(Config.URL_LAST_IMPRESA)
            todayDate = dataMgr.getConfig(Config.VAL_LAST_IMPRESA_DATE)
        }
    }

    /**
     * Sets the root background and the background of two divider views from one colour pair.
     * Callers pass !isTodayEdition, so today's edition uses bkgColor/txtColor and past editions
     * use the dark pair.
     */
    internal fun switchTheme(mainView: View?, isDarkTheme: Boolean) {
        mainView?.let {
            val newTheme = if (isDarkTheme) bkgColorDark else bkgColor
            val newTxt = if (isDarkTheme) txtColorDark else txtColor

            it.setBackgroundColor(newTheme)
            it.findViewById<View>(R.id.tvMensuales2).setBackgroundColor(newTxt)
            it.findViewById<View>(R.id.tvEjemplaresSemanales2).setBackgroundColor(newTxt)
        }
    }

    /**
     * Asks for the storage permission only when it was not requested before in this process, it is
     * not granted, and the system says a rationale should be shown. In every other case it
     * downloads at once. After a request, onRequestPermissionsResult starts the download.
     */
    private fun checkPermission(v: View) {
        val permission = ContextCompat.checkSelfPermission(
            requireActivity(),
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (!permissionRequested && permission != PackageManager.PERMISSION_GRANTED
            && shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissionRequested = true
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_CODE_PERMISOS
            )
        } else {
            downloadEI(v, feedUrl, false)
        }
    }

    /**
     * URL of the issue to download. It follows the same selection rules as fechaEdicion: urlToday
     * for today's edition, otherwise the issueUrl of the selected group and issue, or null when
     * out of range.
     */
    internal val feedUrl: String?
        get() {
            if (isTodayEdition) {
                return urlToday
            }
            val selectedGroup = grupos.getOrNull(groupIndex)
            val selectedIssue = selectedGroup?.issues?.getOrNull(issueIndex)
            return selectedIssue?.issueUrl
        }

    /**
     * Turns the downloaded secciones into screen state. A null view means the caller is dListener,
     * and then requireView is used. With an empty secciones it does nothing, so the loading
     * indicator stays visible and loaded stays false.
     */
    private fun initData(view: View?) {
        val v = view ?: requireView()
        CoroutineScope(Dispatchers.IO).launch {
            if (secciones.isNotEmpty()) {
                Utils.getDataManager(v.context)
                    .saveConfig(Config.VAL_EI_FECHA_EDICION, secciones[0].fechaPublicacion, true)
                setData()

                // The date string is parsed with a ParsePosition, which makes a malformed string
                // give null instead of throwing. In that case the header date is simply not
                // updated.
                val selectedDateString = fechaEdicion
                if (!Utilities.isNullorEmpty(selectedDateString)) {
                    val parsedDate = selectedDateString?.let { dateParser.parse(it, ParsePosition(0)) }
                    parsedDate?.let { date ->
                        dayParser.format(date)?.let { day ->
                            viewModel.updateDate(day, monthParser.format(date).uppercase(Utils.LOCALE_MX), yearParser.format(date))
                        }
                    }
                }

                showLoadingAnimation(v, false)

                // Resets a remembered page index that points past the new daily list. For example,
                // a pageSelected of 12 against 10 daily sections becomes 0.
                if (seccionDiaria.isNotEmpty() && pageSelected >= seccionDiaria.size) {
                    pageSelected = 0
                }

                Utils.getDataManager(v.context).saveMenuImpresa(secciones)
                // Theme changes and the sections menu (LeftMenu) touch views, so they are posted to the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    // View work is posted to the main thread. The fragment's current view is read
                    // there rather than the v captured on the IO thread.
                    switchTheme(this@EdicionImpresaFragment.view, !isTodayEdition)
                    loadCategoriasSeccionEI()
                }

                // A deep link opens its named section only once. The id is looked up by name, and
                // the flag is cleared whether or not a name was given.
                if (cameFromScheme) {
                    impresaSeccionNombre?.let {
                        if (!Utilities.isNullorEmpty(it)) {
                            val idSeccion = Utils.getDataManager(v.context).getIdOfSeccion(it).toString()
                            val seccionParsed = ImpresaSeccion().apply {
                                nombre = it
                                id = idSeccion
                            }
                            showSeccionDetalleFragment(seccionParsed)
                        }
                    }
                    cameFromScheme = false
                }
                loaded = true
            }
        }
    }

    /**
     * Opens the page viewer for a section. Pages missing from the section are loaded from the data
     * manager. An id of "0" means the id is looked up by the section's name first. A null section,
     * or one that still has no pages, opens nothing.
     */
    internal fun showSeccionDetalleFragment(seccion: ImpresaSeccion?) {
        seccion?.let {
            val id = it.id
            if (Utilities.isNullorEmptyList(it.paginas) && id != null) {
                it.paginas = if (id == "0") {
                    val seccionId = Utils.getDataManager(activity).getIdOfSeccion(it.nombre).toString()
                    Utils.getDataManager(activity).getPaginasEIPorSeccion(seccionId, isTodayEdition)
                } else {
                    Utils.getDataManager(activity).getPaginasEIPorSeccion(id, isTodayEdition)
                }
            }

            if (it.paginas.isNotEmpty()) {
                ImpresaActivity.open(requireContext(), it)
            }
        }
    }

    /**
     * Splits secciones by idPublicacion into daily, weekly and monthly lists and pushes them to
     * the view model. Entries with any other idPublicacion are left out of all three lists.
     */
    private fun setData() {
        if (secciones.isNotEmpty()) {
            seccionDiaria.clear()
            seccionSemanal.clear()
            seccionMensual.clear()
            val lstData: MutableList<CategoriaSeccion> = ArrayList()
            // Converts the saved yyyyMMdd edition date into a "d MMM yy" title. That title is used
            // only for past editions; today's edition is titled "HOY".
            val strTitDiaria = Utilities.dateFormatter(
                "yyyyMMdd",
                "d MMM yy", Utils.getDataManager(activity).getConfig(Config.VAL_EI_FECHA_EDICION)
            )
            val cat1 = CategoriaSeccion(if (isTodayEdition) "HOY" else strTitDiaria!!)
            cat1.id = SECC_DIARIAS
            val cat2 = CategoriaSeccion("Semanales")
            cat2.id = SECC_SEMANALES
            val cat3 = CategoriaSeccion("Mensuales")
            cat3.id = SECC_MENSUALES
            val lstDiarias: MutableList<SeccionLite> = ArrayList()
            val lstSemanales: MutableList<SeccionLite> = ArrayList()
            val lstMensuales: MutableList<SeccionLite> = ArrayList()

            for (seccionActual in secciones) {
                val secc = SeccionLite()
                secc.name = seccionActual.nombre
                secc.id = Utilities.coarseInt(seccionActual.id, 0)
                secc.thumbnail = seccionActual.thumbnailUrl
                when (seccionActual.idPublicacion) {
                    SECC_DIARIAS -> {
                        seccionDiaria.add(seccionActual)
                        lstDiarias.add(secc)
                    }

                    SECC_SEMANALES -> {
                        seccionSemanal.add(seccionActual)
                        lstSemanales.add(secc)
                    }

                    SECC_MENSUALES -> {
                        seccionMensual.add(seccionActual)
                        lstMensuales.add(secc)
                    }
                }
            }

            cat1.lstSeccionesLite = lstDiarias
            cat2.lstSeccionesLite = lstSemanales
            cat3.lstSeccionesLite = lstMensuales
            lstData.apply {
                add(cat1)
                add(cat2)
                add(cat3)
            }

            // These view model updates are what the header, issue and rail Compose views collect,
            // so the screen refreshes from here.
            viewModel.apply {
                updatePagesUrls(seccionDiaria.map { it.urlImgPortada })
                updateDailyIssue(seccionDiaria)
                updateWeeklyIssue(seccionSemanal)
                updateMonthlyIssue(seccionMensual)
            }
        }
    }

    /**
     * Posts the visibility change to the main thread, so it can be called from the IO coroutines.
     */
    private fun showLoadingAnimation(v: View?, show: Boolean) {
        CoroutineScope(Dispatchers.Main).launch {
            v?.findViewById<View>(R.id.Impresa_progress)?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Ignores taps that come within a second of the last accepted one, then opens the tapped
     * section.
     */
    private val childListener: ChildClickListener = ChildClickListener { thumbnail, _ ->
        if (!isPressedEnabled()) return@ChildClickListener
        showSeccionDetalleFragment(thumbnail as ImpresaSeccion)
    }

    /**
     * Finds the first section in the list for sectionType whose name matches sectionName, ignoring
     * case. Any other type searches every section. It opens that section, or nothing if no name
     * matches, and then closes the sections menu.
     */
    fun showSeccion(sectionType: Int, sectionName: String) {
        val lst: List<ImpresaSeccion> = when (sectionType) {
            SECC_DIARIAS -> seccionDiaria
            SECC_SEMANALES -> seccionSemanal
            SECC_MENSUALES -> seccionMensual
            else -> secciones
        }

        val seccionSeleccionada = lst.firstOrNull {
            sectionName.equals(it.nombre, ignoreCase = true)
        }

        showSeccionDetalleFragment(seccionSeleccionada)

        menuDialog?.dismissAllowingStateLoss()
        menuDialog = null
    }

    /**
     * Only the sections dialog (DIALOGO_SECCIONES) restores the selection that was saved before it
     * opened.
     */
    fun onDismissDialog(tipoDialogo: Int) {
        if (tipoDialogo == DIALOGO_SECCIONES) {
            currentSelection = auxSelection
        }
    }

    /**
     * These values live as long as the process, not the fragment, so a recreated fragment keeps
     * the today flag, the selected indexes and the group cache.
     */
    companion object {
        const val KEY_CAME_FROM_SCHEME: String = "cameFromScheme"
        const val KEY_IMPRESA_SECION_NOMBRE: String = "impresaSeccionId"
        const val TAG: String = "ImpresaFragment"
        const val DIALOGO_SECCIONES: Int = 5
        private const val REQUEST_CODE_PERMISOS = 507
        private const val EI_SECCION_HOY = 0
        private const val EI_ANTERIORES = 1
        private const val EI_SECCIONES = 2
        private const val SECC_DIARIAS = 0
        private const val SECC_SEMANALES = 1
        private const val SECC_MENSUALES = 2
        private const val REQUEST_CODE_EDICIONES_ANTERIORES = 506
        /**
         * One hour in milliseconds. This is the longest age of the cached group list that
         * onCreateView will reuse.
         */
        private const val EI_GROUPS_EXPIRY = 3600000L
        private var gruposTst: Long = 0
        private var impresaGrupoList: List<ImpresaGrupo>? = null

        /**
         * Once true, checkPermission never asks again in this process.
         */
        private var permissionRequested = false
        /**
         * True for today's issue and false after a past issue is picked. It drives fechaEdicion,
         * feedUrl and the theme.
         */
        internal var isTodayEdition = true
        private var pageSelected = 0

        internal var groupIndex: Int = 0
        internal var issueIndex: Int = 0
        /**
         * Starts at class-load time, so a press within one second of that moment is rejected.
         */
        private var lastPressed = System.currentTimeMillis()

        /**
         * Accepts a press only when more than 1000 ms have passed since the last accepted one.
         * Only accepted presses move the timestamp. For example, presses at 0, 500 and 1200 ms
         * give accept, reject, accept.
         */
        fun isPressedEnabled(): Boolean = if (System.currentTimeMillis() - lastPressed > 1000) {
            lastPressed = System.currentTimeMillis()
            true
        } else false

        @JvmStatic
        fun isToday(): Boolean = isTodayEdition

        @JvmStatic
        fun setPageSelected(position: Int) {
            pageSelected = position
        }

        fun setGruposTst(nuevoGrupoTst: Long) {
            gruposTst = nuevoGrupoTst
        }

        fun setImpresaGrupoList(listaGrupos: List<ImpresaGrupo>?) {
            impresaGrupoList = listaGrupos
        }

        /**
         * Stores the deep-link flag and section name in the arguments. onCreate reads them back.
         */
        fun newInstance(cameFromScheme: Boolean, nombreSeccion: String?) = EdicionImpresaFragment().apply {
            arguments = Bundle().apply {
                putBoolean(KEY_CAME_FROM_SCHEME, cameFromScheme)
                putString(KEY_IMPRESA_SECION_NOMBRE, nombreSeccion)
            }
        }
    }

    /**
     * Loads the theme colours and drawables once. Each drawable lookup uses !!, so a missing
     * resource throws here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resources.let { res ->
            bkgColorDark = ResourcesCompat.getColor(res, R.color.ImpresaToc_bkg_item_selected, null)
            txtColorDark = ResourcesCompat.getColor(res, R.color.black, null)
            bkgButtonDark = ResourcesCompat.getDrawable(res, R.drawable.button_style_black, null)!!

            bkgColor = ResourcesCompat.getColor(res, R.color.black, null)
            txtColor = ResourcesCompat.getColor(res, R.color.colorAccent, null)
            bkgButton = ResourcesCompat.getDrawable(res, R.drawable.button_style, null)!!

            icDrawer = ResourcesCompat.getDrawable(res, R.drawable.ic_drawer, null)!!
        }

        // The deep-link keys are removed after they are read. A later onCreate with this same
        // arguments Bundle therefore sees cameFromScheme as false and does not reopen the section.
        if (arguments != null) {
            cameFromScheme = arguments!!.getBoolean(KEY_CAME_FROM_SCHEME)
            if (cameFromScheme) {
                impresaSeccionNombre = arguments!!.getString(KEY_IMPRESA_SECION_NOMBRE)
                arguments!!.remove(KEY_CAME_FROM_SCHEME)
                arguments!!.remove(KEY_IMPRESA_SECION_NOMBRE)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.edicion_impresa_activity, container, false)
        // Only the top padding follows the system bar inset. Left, right and bottom padding keep
        // their current values.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(v.paddingLeft, systemBars.top, v.paddingRight, v.paddingBottom)
            insets
        }

        val now = System.currentTimeMillis()
        // A timestamp of zero or less is treated as 0, so now minus it exceeds the hour and the
        // cache counts as expired.
        var tstGrupos = gruposTst
        if (tstGrupos <= 0) {
            tstGrupos = 0
        }
        setGruposTst(tstGrupos)

        // The cached groups are reused only when they are non-empty and were stamped less than an
        // hour ago. For example, a list stamped 30 minutes earlier is reused, and one stamped 61
        // minutes earlier is not.
        val usarGrupos = !Utilities.isNullorEmptyList(impresaGrupoList) && now - tstGrupos < EI_GROUPS_EXPIRY

        if (!usarGrupos) {
            gruposCompletos = ArrayList<ImpresaGrupo>()
            grupos = ArrayList<ImpresaGrupo>()
        } else {
            gruposCompletos = impresaGrupoList!!.toMutableList()
            filterGroups(view.context, gruposCompletos)
        }

        switchTheme(view, !isTodayEdition)

        cvHeaderButtons = view.findViewById<ComposeView>(R.id.cv_header_buttons)
        // The header shows the edition date from the view model. Its first button reads
        // "anteriores" on today's issue and "hoy" on a past one. The colours follow the same flag.
        cvHeaderButtons.setContent {
            val uiState by viewModel.uiState.collectAsState()

            PrintedEditionHeader(
                dayNumber = uiState.dayNumber,
                month = uiState.month,
                year = uiState.year,
                button1Text = if (uiState.isInTodayIssue) stringResource(R.string.impresa_txt_anteriores) else stringResource(R.string.impresa_txt_hoy),
                button2Text = stringResource(R.string.impresa_txt_secciones),
                button3Text = if (uiState.isInTodayIssue) R.color.white else R.color.black,
                button1TextColor = if (uiState.isInTodayIssue) R.color.colorPrimary else R.color.black,
                button2TextColor = if (uiState.isInTodayIssue) R.color.colorPrimary else R.color.black,
                deviceSize = viewModel.getDeviceSize(calculateWindowSizeClass(activity = requireActivity())),
                onButton1Pressed = {
                    if (uiState.isInTodayIssue) {
                        // The previous selection is saved so that onActivityResult can restore it
                        // on cancel. The filtered grupos is handed over so that the returned group
                        // and issue indexes match it.
                        auxSelection = currentSelection
                        currentSelection = EI_ANTERIORES
                        EdicionesAnterioresActivity.setImpresaGrupo(grupos)
                        val newIntent = Intent(requireContext(), EdicionesAnterioresActivity::class.java)
                        startActivityForResult(newIntent, REQUEST_CODE_EDICIONES_ANTERIORES)
                    } else {
                        // Returning to today forces a new download, because secciones still holds
                        // the past issue.
                        isTodayEdition = true
                        viewModel.setIsTodayTo(true)
                        switchTheme(view, false)
                        downloadEI(view, feedUrl, true)
                        currentSelection = EI_SECCION_HOY
                    }
                },
                onButton2Pressed = {
                    auxSelection = currentSelection
                    currentSelection = EI_SECCIONES
                    (activity as MainActivity).showMenuImpresa(false, false, true, null)
                }
            )
        }

        cvPrintedIssue = view.findViewById(R.id.cv_printed_issue)
        // Shows the daily section covers. A tap remembers the index as pageSelected and opens that
        // daily section.
        cvPrintedIssue.setContent {
            val lazyListState = rememberLazyListState()
            val uiState by viewModel.uiState.collectAsState()

            PrintedIssue(
                urls = uiState.dailyIssue.map { it.urlImgPortada },
                lazyListState = lazyListState,
                onItemClick = { index ->
                    pageSelected = index
                    showSeccionDetalleFragment(uiState.dailyIssue[pageSelected])
                }
            )
        }

        cvPrintedRailWeeklies = view.findViewById(R.id.cv_printed_rail_weeklies)
        cvPrintedRailWeeklies.setContent {
            val lazyListState = rememberLazyListState()
            val uiState by viewModel.uiState.collectAsState()

            // Weekly sections show their thumbnailUrl, while monthly sections use urlImgPortada. A
            // tap is debounced and then looked up by name through showSeccion.
            PrintedRail(
                urls = uiState.weeklyIssue.map { it.thumbnailUrl },
                lazyListState = lazyListState,
                onItemPressed = { index ->
                    if (isPressedEnabled()) {
                        showSeccion(SECC_SEMANALES, uiState.weeklyIssue[index].nombre)
                    }
                })
        }

        cvPrintedRailMonthlies = view.findViewById(R.id.cv_printed_rail_monthlies)
        cvPrintedRailMonthlies.setContent {
            val lazyListState = rememberLazyListState()
            val uiState by viewModel.uiState.collectAsState()

            PrintedRail(
                urls = uiState.monthlyIssue.map { it.urlImgPortada },
                lazyListState = lazyListState,
                onItemPressed = { index ->
                    if (isPressedEnabled()) {
                        showSeccion(SECC_MENSUALES, uiState.monthlyIssue[index].nombre)
                    }
                })
        }

        // Hides the host activity's toolbar items that this screen does not use. Each lookup may
        // find nothing, which the safe calls skip.
        activity?.apply {
            findViewById<TextView>(R.id.secondary_title)?.visibility = View.GONE
            findViewById<ImageView>(R.id.btnSearchFromSection)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvSearchFromSection)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btnPlaylist)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvPlayList)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.back)?.visibility = View.GONE
            findViewById<ImageView>(R.id.btnAvisos)?.visibility = View.GONE
            findViewById<TextView>(R.id.tvAvisos)?.visibility = View.INVISIBLE
        }

        return view
    }

    /**
     * The download starts after any answer to the storage request, whether or not the permission
     * was granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_PERMISOS) {
            downloadEI(view, feedUrl, false)
        }
    }

    /**
     * A successful return from the other-editions screen selects the chosen group and issue,
     * switches to the past-edition state and forces a download. The value 1 stored here equals
     * EI_ANTERIORES. Any other result restores the previous selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_EDICIONES_ANTERIORES) {
            data!!.extras?.let {
                groupIndex = it.getInt("group")
                issueIndex = it.getInt("issue")
            }

            isTodayEdition = false

            viewModel.setIsTodayTo(false)

            view?.let { v ->
                switchTheme(v, !isTodayEdition)
                downloadEI(v, feedUrl, true)
            }
            currentSelection = 1
        } else {
            currentSelection = auxSelection
        }
    }

    /**
     * Only when the host is MainActivity does this start the permission check and download (when
     * currentModule is 2) and reset the sections menu.
     */
    override fun onResume() {
        super.onResume()
        val activity = activity
        if (activity is MainActivity) {
            if (activity.currentModule == 2) {
                checkPermission(requireView())
            }
            activity.showMenuImpresa(false, false, false,null)
        }
    }

    /**
     * Destroys any Nexus ad before the view goes away. It puts the full group list back into the
     * companion cache without re-stamping it, so the one-hour window still counts from the
     * original download.
     */
    override fun onDestroyView() {
        view?.let {
            AdvertisementNexus.destroyNexus(it.findViewById(R.id.Impresa_lyt_adContainer))
        }

        if (!Utils.isNullorEmptyList(gruposCompletos)) {
            setImpresaGrupoList(gruposCompletos)
        }

        super.onDestroyView()
    }
}
