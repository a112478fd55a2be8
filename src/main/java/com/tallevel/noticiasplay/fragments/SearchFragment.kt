/*
 * Drives a news search screen with seven module toggle buttons, a Compose search bar with date and
 * section filters, and a RecyclerView of results that loads more pages as the user scrolls. With
 * no stored query it shows a "most viewed" list instead, fetched from a URL or widget ID taken
 * from remote config. Filter values live in fields, are mirrored into the activity-scoped
 * SearchViewModel for display, saved into SearchFragmentViewModel in onPause and read back in
 * onViewCreated. Every search request goes through JsonDownloader and returns to onDownloadData,
 * which either installs a new adapter or appends the page held in nextPage.
 */
package com.tallevel.noticiasplay.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.infostats.InfoStats3
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.adapters.SearchResultsAdapter
import com.tallevel.noticiasplay.adapters.SugerenciasBusquedaAdapter
import com.tallevel.noticiasplay.dialogs.SeccionesDialog
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.ArticuloPersonalize
import com.tallevel.noticiasplay.objects.Busqueda
import com.tallevel.noticiasplay.objects.BusquedaResultados
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.parser.BusquedaParser
import com.tallevel.noticiasplay.parser.FotosSocialesParser
import com.tallevel.noticiasplay.search.ui.SearchViewModel
import com.tallevel.noticiasplay.search.ui.components.SearchSearchContainer
import com.tallevel.noticiasplay.section_selector.domain.SelectableSection
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.SearchFragmentViewModel
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The fragment is itself the click listener for the seven module buttons, so all of them go
 * through onClick below.
 */
class SearchFragment : Fragment(), View.OnClickListener{

    companion object {
        val TAG: String = SearchFragment::class.java.simpleName

        fun newInstance() = SearchFragment()

        //filtros de búsqueda
        const val MODULO_TODOS: Int = 0
        /**
         * Module indexes are stored in Prefs as the active search module. onClick and restoreData
         * map each one to a different section code in seccionModuloActual, e.g.
         * MODULO_FOTOS_SOCIALES (2) becomes 9 and MODULO_OPINION (4) becomes 7.
         */
        const val MODULO_EI: Int = 1
        const val MODULO_FOTOS_SOCIALES: Int = 2
        const val MODULO_VIDEOS: Int = 3
        const val MODULO_OPINION: Int = 4
        const val MODULO_FOTOS: Int = 5
        const val MODULO_FOTOGALERIAS: Int = 6

        //tipo de feed de las sugerencias de búsqueda
        const val TIPO_FEED_SECCION: Int = 1
        /**
         * getUrlSugerenciasBusqueda sets tipoFeed to TIPO_FEED_SECCION or TIPO_FEED_CXENSE, and
         * the value is handed to SugerenciasBusquedaAdapter.
         */
        const val TIPO_FEED_LMV_FOTOTIENDA: Int = 2
        const val TIPO_FEED_CXENSE: Int = 3

        /**
         * Keys of the JSON request body built by getParamsJSON for the search web service.
         */
        const val ELEMENTO: String = "elemento"
        const val SECCION: String = "seccion"
        const val FUENTE: String = "fuente"
        const val FECHA_INICIAL: String = "fechaInicial"
        const val FECHA_FINAL: String = "fechaFinal"
        const val PRODUCTO: String = "producto"
        const val TEXTO: String = "texto"
        const val HIGHLIGHT: String = "highlight"
        const val INCLUDERS: String = "separarRedesSociales"
        const val INDICE_PAGINA: String = "indiceDePagina"
        const val RESULTADOS_POR_PAGINA: String = "resultadosPorPagina"
        /**
         * Fallback passed to Utilities.coarseInt when the configured page size is read in
         * onCreateView.
         */
        const val DEF_PAGE_SIZE: Int = 20
    }

    private lateinit var btnTodos: MaterialButton
    private lateinit var btnImpreso: MaterialButton
    private lateinit var btnFotosSociales: MaterialButton
    private lateinit var btnVideos: MaterialButton
    private lateinit var btnOpinion: MaterialButton
    private lateinit var btnFotos: MaterialButton
    private lateinit var btnFotogalerias: MaterialButton
    /**
     * Stays hidden until a search is started or a stored query is restored.
     */
    private var searchContainer: LinearLayout? = null
    private var textViewLoMasVisto: TextView? = null
    private var busquedaConfig = false
    private lateinit var ivLoading: ImageView
    private lateinit var txtTotalBusqueda: TextView
    private lateinit var recyclerViewSugerencias: RecyclerView
    private var sugerenciasAdapter: SugerenciasBusquedaAdapter? = null
    private lateinit var rvResults: RecyclerView
    /**
     * Feed kind of the current suggestion list. It is written as a side effect of
     * getUrlSugerenciasBusqueda, which runs on an IO coroutine.
     */
    private var tipoFeed = 0
    /**
     * Section code sent as ELEMENTO and used as the Busqueda type. It only takes 0, 1, 3, 4, 5, 7
     * or 9 through onClick and restoreData, and setButtonSelectedBySection maps it back to a
     * button.
     */
    internal var seccionModuloActual = 0
    /**
     * Index of the active module (MODULO_*), read from Prefs in onCreateView and reset by onClick.
     */
    private var indexModulo = 0
    private lateinit var scrollListener: RecyclerView.OnScrollListener
    /**
     * Gate for scroll paging. It is set true once a result list is shown or a page is appended,
     * and set false as soon as a next page is requested, so one idle scroll event cannot fire two
     * requests.
     */
    private var canRequestPage = false
    /**
     * Page number the pending next-page request asked for. attachNextPage rejects any response
     * whose page differs.
     */
    private var pageRequested = 0
    /**
     * Non-null only while a next-page request is pending. onDownloadData uses this to choose
     * between appending a page and replacing the whole list.
     */
    private var nextPage: Busqueda? = null
    /**
     * Guard used by showSearchResults so a second search is not started while one is running.
     * onDownloadData sets it back to true.
     */
    private var executionCompleted = true

    /**
     * Epoch millis of the chosen start and end dates, used as DatePicker bounds. A value of 0
     * means "not computed yet", and both pickers refuse to open while their own value is 0.
     */
    internal var fechaIniMilis: Long = 0
    internal var fechaFinMilis: Long = 0
    /**
     * Date filters as yyyyMMdd strings, sent as-is to the service. Null means the user never
     * picked a date, and onViewCreated then fills in defaults.
     */
    private var fechaInicial: String? = null
    private var fechaFinal: String? = null
    private var fechaIniUI: String? = null
    private var fechaFinUI: String? = null

    internal var seccionesListener: SeccionesDialog.SeccionesDialogListener? = null
    internal var fechainicioListener: DatePickerDialog.OnDateSetListener? = null
    internal var fechafinListener: DatePickerDialog.OnDateSetListener? = null
    private var oclSecciones: View.OnClickListener? = null
    private var noResultsView: NestedScrollView? = null
    private var oclStartDate: View.OnClickListener? = null
    private var oclEndDate: View.OnClickListener? = null
    private var noResults = false
    /**
     * Results per page sent as RESULTADOS_POR_PAGINA, taken from config with DEF_PAGE_SIZE as the
     * default.
     */
    private var pageSize = 0
    /**
     * Zero-based page of the results currently shown. It is reset to 0 for each new search and
     * advanced by attachNextPage.
     */
    private var paginaActual = 0
    /**
     * Text shown in the activity's secondary toolbar title when the app bar collapses: either the
     * "most viewed" label or the results summary.
     */
    private var titleBar: String? = ""
    /**
     * Parses and formats the yyyyMMdd strings used by the service. The parsed Date is local
     * midnight of that day, which gives the picker millis.
     */
    private var databaseDF: SimpleDateFormat? =
        SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
    private var applyFiltersButton: Button? = null
    /**
     * Long human-readable form (day, full month name, year) pushed to the Compose UI as the
     * from/to labels.
     */
    private val extendedDF: SimpleDateFormat =
        SimpleDateFormat("d MMMM yyyy", Utils.LOCALE_MX)
    /**
     * Scoped to the activity, so the query, date labels and section names in it outlive this
     * fragment's view.
     */
    lateinit var composeViewModel: SearchViewModel
    private lateinit var cvSearchContainer: ComposeView
    private var seccionNombres: String? = null
    private lateinit var viewModel: SearchFragmentViewModel
    /**
     * Result set of the current search, filled in place by BusquedaParser. When more pages remain,
     * its list ends with a null placeholder.
     */
    private var busqueda: Busqueda? = null
    private lateinit var appBarLayout: AppBarLayout
    /**
     * Selected section IDs joined with ", ". An empty or null value is sent to the service as "0".
     */
    internal var seccionIds: String? = null
    private var listSugerencias: MutableList<ArticuloBase?>? = null
    /**
     * Whether the suggestion list was visible when state was last saved, so onViewCreated can show
     * it again.
     */
    private var mostrarSugerencias = false

    /**
     * Listeners are built once per fragment instance rather than per view, so they keep working
     * when the view is recreated.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        composeViewModel = ViewModelProvider(requireActivity())[SearchViewModel::class.java]
        seccionesListener = object : SeccionesDialog.SeccionesDialogListener {
            override fun onCancel() {}
            override fun onApply(selectedSections: MutableList<SelectableSection>) {
                // joinToString uses ", " by default, so sections with IDs 3 and 12 are stored as
                // "3, 12" and their names are joined the same way for the UI label.
                seccionIds = selectedSections.joinToString { section -> section.id }
                composeViewModel.updateSections(selectedSections.joinToString { section -> section.name })
            }
        }
        // Stores the picked start date for the request, updates the Compose label, then recomputes
        // fechaIniMilis so the end picker's minimum follows the new start.
        fechainicioListener =
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                this.fechaInicial = getDate(year, month, dayOfMonth)
                val calendar = Calendar.getInstance()
                // Calendar.set(year, month, day) keeps the current time of day. The month is
                // zero-based, as DatePicker delivers it.
                calendar[year, month] = dayOfMonth
                val formattedDate: String = extendedDF.format(calendar.time)
                composeViewModel.updateFromDate(formattedDate)

                setDateMilis(0)
            }
        // Mirror of the start listener for the end date. It updates fechaFinMilis, which caps the
        // start picker.
        fechafinListener =
            DatePickerDialog.OnDateSetListener {_, year, month, dayOfMonth ->
                this.fechaFinal = getDate(year, month, dayOfMonth)
                val calendar = Calendar.getInstance()
                calendar[year, month] = dayOfMonth
                val formattedDate: String = extendedDF.format(calendar.time)
                composeViewModel.updateToDate(formattedDate)

                setDateMilis(1)
            }
        // Paging trigger: when scrolling stops and the last fully visible row is the null
        // placeholder at the end of the results, the next page is requested. With 20 results plus
        // the placeholder at position 20, seeing position 20 fire a request for paginaActual + 1.
        // GridLayoutManager extends LinearLayoutManager, so the grid layout passes this check too.
        scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    var scrollItem = -1
                    if (recyclerView.layoutManager is LinearLayoutManager) {
                        scrollItem =
                            (recyclerView.layoutManager as LinearLayoutManager).findLastCompletelyVisibleItemPosition()
                    }
                    if (canRequestPage && scrollItem >= 0) {
                        if (busqueda!!.resultados.size > scrollItem) {
                            if (busqueda!!.resultados[scrollItem] == null) {
                                requestNextPage(recyclerView.context)
                            }
                        }
                    }
                }
                else {
                    // Any scroll that is not idle collapses the advanced search panel.
                    composeViewModel.hideAdvancedSearch()
                }
            }
        }
        // Opens the start picker at the current start date. The allowed range runs from a minimum
        // stored as a millis string resource up to the chosen end date, so the start can never
        // pass the end.
        oclStartDate = View.OnClickListener { view ->
            val currentDate = Calendar.getInstance()
            if (fechaIniMilis > 0) {
                currentDate.timeInMillis = fechaIniMilis
                val year = currentDate[Calendar.YEAR]
                val month = currentDate[Calendar.MONTH]
                val day = currentDate[Calendar.DAY_OF_MONTH]
                val startDatePickerDialog = DatePickerDialog(
                    view.context,
                    R.style.AppTheme_DateDialog,
                    fechainicioListener,
                    year,
                    month,
                    day
                )
                startDatePickerDialog.datePicker.maxDate = fechaFinMilis
                startDatePickerDialog.datePicker.minDate = view.context.getString(R.string.busqueda_minDateMillis).toLong()
                startDatePickerDialog.show()
            }
        }

        // Opens the end picker. The range runs from the chosen start date up to now.
        oclEndDate = View.OnClickListener { view ->
            val currentDate = Calendar.getInstance()
            if (fechaFinMilis > 0) {
                currentDate.timeInMillis = fechaFinMilis
                val year = currentDate[Calendar.YEAR]
                val month = currentDate[Calendar.MONTH]
                val day = currentDate[Calendar.DAY_OF_MONTH]
                val endDatePickerDialog = DatePickerDialog(
                    view.context,
                    R.style.AppTheme_DateDialog,
                    fechafinListener,
                    year,
                    month,
                    day
                )
                endDatePickerDialog.datePicker.maxDate = System.currentTimeMillis()
                endDatePickerDialog.datePicker.minDate = fechaIniMilis
                endDatePickerDialog.show()
            }
        }

        // The dialog gets 3 when the section code is 9 and 0 otherwise, plus the current IDs so
        // earlier choices are preselected. Results come back through seccionesListener.
        oclSecciones = View.OnClickListener {
            val seccionesDialog: SeccionesDialog = SeccionesDialog.getInstance(
                if(seccionModuloActual == 9)
                    3
                else
                    0,
                seccionIds
            )
            seccionesDialog.setListener(seccionesListener)
            seccionesDialog.show(
                childFragmentManager,
                SeccionesDialog::class.java.name
            )
        }
    }

    /**
     * Formats a picker date as yyyyMMdd. The month is zero-based, so month 0 gives "01" in the
     * month position.
     */
    private fun getDate(year: Int, month: Int, day: Int): String {
        val calendar = Calendar.getInstance()
        calendar[year, month] = day
        return databaseDF!!.format(calendar.time)
    }

    /**
     * Pass 0 to recompute fechaIniMilis and any other value for fechaFinMilis. An empty string
     * falls back to three years ago for the start and today for the end. On a parse or null error
     * the message is logged and the old millis are kept.
     */
    private fun setDateMilis(isFechaInicial: Int) {
        try {
            // The formatter is recreated if it was cleared, because the parse below needs it.
            if (databaseDF == null) {
                databaseDF = SimpleDateFormat("yyyyMMdd", Utils.LOCALE_MX)
            }
            var date: Date? = null
            if (isFechaInicial == 0) {
                var fecha = fechaInicial
                if (Utilities.isNullorEmpty(fecha)) {
                    fecha = Utils.get3YearsAgo(Utils.getCurrentDate(null))
                }
                if (fecha != null) {
                    date = databaseDF!!.parse(fecha)
                }
                if (date != null) {
                    fechaIniMilis = date.time
                }
            } else {
                var fecha = fechaFinal
                if (Utilities.isNullorEmpty(fecha)) {
                    fecha = Utils.getCurrentDate(null)
                }
                if (fecha != null) {
                    date = databaseDF!!.parse(fecha)
                }
                if (date != null) {
                    fechaFinMilis = date.time
                }
            }
        } catch (e: NullPointerException) {
            Log.e(TAG, "NullPointerException setting date millis " + e.message)
        } catch (e: ParseException) {
            Log.e(TAG, "PE setting date millis " + e.message)
        }
    }

    /**
     * Copies saved state out of SearchFragmentViewModel. It must run after onCreateView, which
     * sets indexModulo from Prefs. A stored section of 0 is replaced by the section code of the
     * active module, e.g. MODULO_VIDEOS gives 5.
     */
    private fun restoreData() {
        busquedaConfig = viewModel.getBusquedaConfig()
        fechaInicial = viewModel.getFechaInicial()
        fechaFinal = viewModel.getFechaFinal()
        fechaIniUI = viewModel.getFechaIniUi()
        fechaFinUI = viewModel.getFechaFinUi()
        seccionIds = viewModel.getSeccionIds()
        seccionNombres = viewModel.getSeccionNombres()
        mostrarSugerencias = viewModel.getMostrarSugerencias()
        listSugerencias = viewModel.getSugerenciasModulo()
        seccionModuloActual = viewModel.getSeccionActual()
        if (seccionModuloActual == 0) {
            when (indexModulo) {
                MODULO_TODOS -> seccionModuloActual = 0
                MODULO_EI -> seccionModuloActual = 1
                MODULO_FOTOS_SOCIALES -> seccionModuloActual = 9
                MODULO_VIDEOS -> seccionModuloActual = 5
                MODULO_OPINION -> seccionModuloActual = 7
                MODULO_FOTOS -> seccionModuloActual = 3
                MODULO_FOTOGALERIAS -> seccionModuloActual = 4
            }
        }
        paginaActual = viewModel.getPaginaActual()
        busqueda = viewModel.getBusqueda()
    }

    /**
     * Scoped to the fragment, so the values kept by onPause survive configuration changes. It has
     * to exist before restoreData runs in onViewCreated.
     */
    private fun initViewModel() {
        viewModel = ViewModelProvider(this).get(SearchFragmentViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(
            R.layout.fragment_search,
            container, false
        )
        initViewModel()
        // Top padding is the status bar height plus the action bar size, so the content starts
        // below the activity's toolbar.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
            )
            v.setPadding(
                v.paddingLeft, systemBars.top +
                        resources.getDimensionPixelSize(R.dimen.actionbar_size), v.paddingRight, v.paddingBottom
            )
            insets
        }
        val pageSizeStr = Utils.getDataManager(inflater.context).getConfig(Config.VAL_SEARCH_PAGE_SIZE)
        pageSize = Utilities.coarseInt(pageSizeStr, DEF_PAGE_SIZE)
        btnTodos = view.findViewById(R.id.btnWeb)
        btnImpreso = view.findViewById(R.id.btnImpreso)
        btnFotosSociales = view.findViewById(R.id.btnFotosSociales)
        btnVideos = view.findViewById(R.id.btnVideos)
        btnOpinion = view.findViewById(R.id.btnOpinion)
        btnFotos = view.findViewById(R.id.btnFotos)
        btnFotogalerias = view.findViewById(R.id.btnFotogalerias)
        ivLoading = view.findViewById(R.id.ivLoading)
        searchContainer = view.findViewById(R.id.search_container)
        txtTotalBusqueda = view.findViewById(R.id.txtViewTotalBusqueda)
        btnTodos.setOnClickListener(this)
        btnImpreso.setOnClickListener(this)
        btnFotosSociales.setOnClickListener(this)
        btnVideos.setOnClickListener(this)
        btnOpinion.setOnClickListener(this)
        btnFotos.setOnClickListener(this)
        btnFotogalerias.setOnClickListener(this)
        textViewLoMasVisto = view.findViewById(R.id.txtViewLoMasVisto)
        recyclerViewSugerencias = (view.findViewById(R.id.recyclerViewSugerenciasBusqueda))
        rvResults = view.findViewById(R.id.rvSearchResults)
        val act = requireActivity()
        // A grid on tablets or in landscape, a single column otherwise. changeAdapter replaces
        // this once results arrive.
        val lm = if(Screen.isTablet(act) || Screen.isLandscape(view.context))
            GridLayoutManager(act, Utils.getNumColumns(act))
        else
            LinearLayoutManager(act)
        rvResults.layoutManager = lm
        indexModulo = Prefs.getModBusquedaActiva(act)
        // Hides the host activity's toolbar buttons that do not apply to search and shows only the
        // back button.
        activity?.findViewById<TextView>(R.id.secondary_title)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.btnSearchFromSection)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvSearchFromSection)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageView>(R.id.btnPlaylist)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvPlayList)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageView>(R.id.back)?.visibility = View.VISIBLE
        activity?.findViewById<TextView>(R.id.tvAvisos)?.visibility = View.INVISIBLE
        activity?.findViewById<ImageView>(R.id.btnAvisos)?.visibility = View.GONE
        // Clicking a button runs onClick in full: it persists the module, may run a search and
        // fetches suggestions. So these calls also change Prefs.
        if(MainActivity.getInstance().lastModule == 3) {
            btnVideos.callOnClick()
        }
        if(MainActivity.getInstance().lastModule == 2) {
            btnImpreso.callOnClick()
        }

        // Date three years back, used as the default "from" label and as the start picker's
        // fallback.
        val date = Calendar.getInstance()
        date.set(Calendar.YEAR,date.get(Calendar.YEAR) - 3)
        // The labels are filled only when empty, so dates already picked earlier in this activity
        // are kept.
        if(composeViewModel.state.value.fromDate.isEmpty()) {
            val formattedDate: String = extendedDF.format(date.time)
            composeViewModel.updateFromDate(formattedDate)
        }
        if(composeViewModel.state.value.toDate.isEmpty()) {
            val formattedDate: String = extendedDF.format(Date())
            composeViewModel.updateToDate(formattedDate)
        }

        cvSearchContainer = view.findViewById(R.id.cv_search_container)
        // The Compose bar reads SearchViewModel state and calls back here for query edits, search,
        // sections, start date, end date and closing the panel.
        cvSearchContainer.setContent {
            SearchSearchContainer(
                composeViewModel.state.collectAsState().value,
                { query -> composeViewModel.updateSearchQuery(query) },
                { executeSearch() },
                { oclSecciones?.onClick(view) },
                {
                    // Sin fecha inicial se abre el selector tres años atrás
                    if (fechaIniMilis <= 0L) {
                        fechaIniMilis = date.timeInMillis
                    }
                    oclStartDate?.onClick(view)
                },
                {
                    // The end picker's minimum is fechaIniMilis, so it is seeded here with the
                    // three-years-back value before opening.
                    if (fechaIniMilis <= 0L) {
                        fechaIniMilis = date.timeInMillis
                    }
                    oclEndDate?.onClick(view)
                },
                { composeViewModel.hideAdvancedSearch() }
            )
        }
        return view
    }

    /**
     * Order matters: restoreData needs the view model from onCreateView, default dates need the
     * restored strings, and selectModulo may start a search that reads those dates.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        restoreData()
        // After recreation the restored yyyyMMdd strings are turned back into picker millis.
        if (savedInstanceState != null) {
            //Convert to millis default dates that had format set.
            setDateMilis(0)
            setDateMilis(1)
        }
        // First visit: default to three years ago through today, both as strings for the request
        // and as labels and millis for the pickers.
        if(fechaInicial == null) {
            fechaInicial = Utils.get3YearsAgo(Utils.getCurrentDate(null))
            setDateMilis(0)

            val date = Calendar.getInstance()
            date.set(Calendar.YEAR,date.get(Calendar.YEAR) - 3)
            val formattedDate: String = extendedDF.format(date.time)
            composeViewModel.updateFromDate(formattedDate)
        }
        if(fechaFinal == null) {
            fechaFinal = Utils.getCurrentDate(null)
            val formattedDate: String = extendedDF.format(Date())
            composeViewModel.updateToDate(formattedDate)
            setDateMilis(1)
        }
        seccionNombres?.let { composeViewModel.updateSections(it) }

        // A suggestion list restored from the view model gets a fresh adapter. It is shown again
        // only if it was visible when state was saved.
        if (listSugerencias != null) {
            setSugerenciasBusqueda()
            if (mostrarSugerencias) {
                mostrarSugerencias()
            }
        }
        selectModulo(view.context)
        // With no stored query the screen opens on the "most viewed" list, which is fetched fresh.
        if(Utilities.isNullorEmpty(Prefs.getPalabraBusqueda(view.context))) {
            textViewLoMasVisto!!.visibility = View.VISIBLE
            titleBar = resources.getString(R.string.lo_mas_visto)
            recyclerViewSugerencias.visibility = View.VISIBLE
            getSugerenciasBusqueda(view.context)
        }

        appBarLayout = view.findViewById(R.id.appBarLayout)
        var titleShown = false
        // The title is pushed to the activity once when the app bar gets within 5 px of fully
        // collapsed, and cleared once when it expands again. titleShown stops repeat calls on
        // every offset change.
        appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
            val totalScrollRange = appBarLayout.totalScrollRange + verticalOffset
            if (totalScrollRange < 5) { // El AppBar está prácticamente colapsado
                if (!titleShown) { // Mostrar el título una sola vez al colapsar
                    (requireActivity() as? MainActivity)?.setSecondaryTitleToolbar(titleBar)
                }
                titleShown = true
            } else { // El AppBar vuelve a estar expandido
                if (titleShown) {
                    // Ocultar el título si se había mostrado
                    (requireActivity() as? MainActivity)?.setSecondaryTitleToolbar(null)
                }
                titleShown = false
            }
        }
        noResultsView = view.findViewById(R.id.noResults)
        applyFiltersButton = view.findViewById(R.id.btn_apply)
        // Same entry point as the search action in the Compose bar.
        applyFiltersButton?.setOnClickListener {
            executeSearch()
        }
    }

    /**
     * Runs on Main because it touches views. A non-empty list gets a rebuilt adapter that is
     * attached only if the suggestion list is visible. An empty or null list detaches the adapter
     * so stale items disappear.
     */
    private fun showSugerencias() {
        if(!Utils.isNullorEmptyList(listSugerencias)) {
            CoroutineScope(Dispatchers.Main).launch {
                setSugerenciasBusqueda()
                if(recyclerViewSugerencias.visibility == View.VISIBLE) {
                    mostrarSugerencias()
                }
            }
        }
        else {
            Log.i(TAG, "No existen sugerencias!")
            CoroutineScope(Dispatchers.Main).launch {
                if(recyclerViewSugerencias.visibility == View.VISIBLE) {
                    recyclerViewSugerencias.adapter = null
                }
            }
        }
    }

    /**
     * Maps one widget item to an article. tipo is 1 unless the article ID contains "CMS_100", in
     * which case it is 2. The publish time is reformatted from an ISO UTC timestamp to HH:mm. The
     * article URL is the configured base plus a template whose [idApp] and [idfpOrUrl]
     * placeholders are replaced by the group ID string resource and the article ID.
     */
    private fun parseCxenseSugerencia(jsonObject: JSONObject): ArticuloPersonalize {
        val articuloPersonalize = ArticuloPersonalize()
        articuloPersonalize.titulo = jsonObject.optString("title")
        articuloPersonalize.resumen = jsonObject.optString("description")
        articuloPersonalize.imagenUrl = jsonObject.optString("dominantimage")
        articuloPersonalize.set3idfp(jsonObject.optString("articleid"))
        articuloPersonalize.categoria = jsonObject.optString("category0").uppercase(Locale.ROOT)
        articuloPersonalize.tipo = if (!articuloPersonalize.is3idfp!!.contains("CMS_100")) 1 else 2
        articuloPersonalize.fechaPub = Utilities.dateFormatter(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "HH:mm", jsonObject.optString("publishtime"), false
        )
        articuloPersonalize.urlArticulo =
            (Utils.getDataManager(context).getConfig(Config.URL_WS_ARTICULOS)
                    + "elementocxense/[idApp]?cxense=[idfpOrUrl]").replace(
                "[idApp]",
                context?.getString(R.string.idgrupo) ?: ""
            )
                .replace(
                    "[idfpOrUrl]",
                    articuloPersonalize.is3idfp!!
                )
        return articuloPersonalize
    }

    /**
     * Fetch runs on an IO coroutine. The downloaded JSON is parsed one of three ways: the
     * social-photos module reads the first inner array of "array", a URL containing "widget" is
     * read as widget "items", and anything else goes through ArticuloParser. The result is handed
     * back to Main.
     */
    private fun getSugerenciasBusqueda(ctx: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val urlSugerenciasBusqueda = getUrlSugerenciasBusqueda()
            Log.i(TAG, "getSugerenciasBusqueda() urlSugerenciasBusqueda: $urlSugerenciasBusqueda")
            // Nothing is fetched or changed when no suggestion URL can be resolved.
            if (urlSugerenciasBusqueda != null && !Utilities.isNullorEmpty(urlSugerenciasBusqueda)) {
                val json = JSONObject()
                Net.downloadSyncJSON(urlSugerenciasBusqueda, null, json)
                var lista: MutableList<ArticuloBase?>? = null
                if (indexModulo == MODULO_FOTOS_SOCIALES) {
                    val array = json.optJSONArray("array")
                    if (array != null) {
                        val jArr2 = array.optJSONArray(0)
                        val parser = FotosSocialesParser(ctx)
                        parser.parse(jArr2)
                        lista = parser.elementos.toMutableList()
                    }
                } else {
                    lista = ArrayList()
                    val s = urlSugerenciasBusqueda.lowercase(Locale.ROOT)
                    // The check is case-insensitive because the URL is lowercased first.
                    if (s.contains("widget")) {
                        val items = json.optJSONArray("items")
                        if (items != null) {
                            for (i in 0 until items.length()) {
                                lista!!.add(
                                    parseCxenseSugerencia(
                                        items.optJSONObject(i)!!
                                    )
                                )
                            }
                        }
                    } else {
                        val parser = ArticuloParser(ctx, null, lista, null, null)
                        parser.parse(json, null)
                        lista = parser.lstArticulos
                    }
                }
                // The list is published and shown on Main, where the adapter is built from it.
                withContext(Dispatchers.Main) {
                    // A null result keeps the previous list. That only happens on the
                    // social-photos path when "array" is missing.
                    listSugerencias = lista ?: listSugerencias
                    showSugerencias()
                }
            }
        }
    }

    /**
     * Resolves the suggestion source for the active module, e.g. MODULO_VIDEOS looks up entry type
     * 5. A missing entry falls back to type 10, then to the URL_LMV config. A value starting with
     * "https:" is used as a section feed URL. Any other value, "http:" URLs included, is treated
     * as a widget ID and put into the URL_API_CXENSE template in place of [WIDGET_ID].
     */
    private fun getUrlSugerenciasBusqueda(): String? {
        var urlSugerenciasBusqueda: String? = null
        when (indexModulo) {
            MODULO_TODOS -> urlSugerenciasBusqueda = getUrlOrWidgetID(0)
            MODULO_EI -> urlSugerenciasBusqueda = getUrlOrWidgetID(1)
            MODULO_FOTOS_SOCIALES -> urlSugerenciasBusqueda = getUrlOrWidgetID(9)
            MODULO_VIDEOS -> urlSugerenciasBusqueda = getUrlOrWidgetID(5)
            MODULO_OPINION -> urlSugerenciasBusqueda = getUrlOrWidgetID(7)
            MODULO_FOTOS -> urlSugerenciasBusqueda = getUrlOrWidgetID(3)
            MODULO_FOTOGALERIAS -> urlSugerenciasBusqueda = getUrlOrWidgetID(4)
            else -> urlSugerenciasBusqueda = getUrlOrWidgetID(10)
        }
        if (urlSugerenciasBusqueda == null) {
            urlSugerenciasBusqueda = getUrlOrWidgetID(10)
            if (urlSugerenciasBusqueda.isNullOrEmpty()) {
                urlSugerenciasBusqueda = Utils.getDataManager(context).getConfig(Config.URL_LMV)
            }
        }
        if (Utilities.isNullorEmpty(urlSugerenciasBusqueda)) {
            urlSugerenciasBusqueda = null
        } else if (urlSugerenciasBusqueda != null && urlSugerenciasBusqueda.startsWith("https:")) {
            tipoFeed = TIPO_FEED_SECCION
        } else {
            tipoFeed = TIPO_FEED_CXENSE
            urlSugerenciasBusqueda =
                Utils.getDataManager(context).getConfig(Config.URL_API_CXENSE)
                    .replace("[WIDGET_ID]", urlSugerenciasBusqueda!!)
        }
        return urlSugerenciasBusqueda
    }

    /**
     * Returns the widgetId, or else the url, of the first config entry whose "tipo" matches. When
     * no entry matches, type 9 falls back to URL_SUG_FOTOS_SOCIALES and other types return null. A
     * config string that is not valid JSON is logged and also gives null.
     */
    private fun getUrlOrWidgetID(tipoSeccion: Int): String? {
        var urlStr: String? = null
        try {
            val jsonLMV = JSONObject(
                Utils.getDataManager(context).getConfig(Config.BUSQUEDAS_LO_MAS_VISTO)
            )
            val lmv = jsonLMV.optJSONArray(Config.REQUEST_LO_MAS_VISTO)
            var widgetId: String? = null
            val len = lmv?.length() ?: 0
            var i = 0
            while (i <= len) {
                // optJSONObject returns null past the end of the array, so that index yields tipo
                // -1 and matches nothing.
                val widget = lmv?.optJSONObject(i)
                val wid = widget?.optString("widgetId")
                val wId = wid ?: ""
                val url = widget?.optString("url")
                val u = url ?: ""
                val tipo = widget?.optInt("tipo") ?: -1
                if (tipo == tipoSeccion) {
                    widgetId = if (!wId.isEmpty()) wId else u.ifEmpty { null }
                    break
                }
                i++
            }
            urlStr = if (widgetId == null) {
                if (tipoSeccion == 9) {
                    Utils.getDataManager(context).getConfig(Config.URL_SUG_FOTOS_SOCIALES)
                } else {
                    null
                }
            } else {
                widgetId
            }
        } catch (e: JSONException) {
            Log.e(TAG, "getUrlOrWidgetID() " + e.message)
        }
        return urlStr
    }

    /**
     * Only builds the adapter. mostrarSugerencias attaches it. Nothing is built when there is no
     * list or the fragment is detached.
     */
    private fun setSugerenciasBusqueda() {
        if(listSugerencias != null && context != null) {
            sugerenciasAdapter = SugerenciasBusquedaAdapter(
                requireContext(),
                listSugerencias!!,
                seccionModuloActual,
                tipoFeed
            )
        }
    }

    /**
     * Starts a new search from page 0 with the query currently in the Compose bar, hiding
     * suggestions first so the results list becomes visible.
     */
    internal fun executeSearch() {
        txtTotalBusqueda.text = ""
        paginaActual = 0

        ocultarSugerencias()
        showSearchResults(context = requireContext(), composeViewModel.state.value.searchQuery)
        Utils.hideKeyboard(activity)
    }

    /**
     * With a stored query, the query is put back into the Compose bar and the stored module's
     * button is clicked. Because the query is then non-empty, onClick runs searchText. After that
     * a stats event is sent. Without a query it only highlights the stored module's button.
     */
    private fun selectModulo(
        context: Context
    ) {
        if (!Utilities.isNullorEmpty(Prefs.getPalabraBusqueda(activity))) {
            composeViewModel.updateSearchQuery(Prefs.getPalabraBusqueda(activity) ?: "")
            searchContainer!!.visibility = View.VISIBLE
            val sendInfo: String
            when (Prefs.getModBusquedaActiva(activity)) {
                MODULO_TODOS -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnTodos.performClick()
                }
                MODULO_EI -> {
                    sendInfo = "DesarrolloMovil_8"
                    btnImpreso.performClick()
                }
                MODULO_FOTOS_SOCIALES -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnFotosSociales.performClick()
                }
                MODULO_VIDEOS -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnVideos.performClick()
                }
                MODULO_OPINION -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnOpinion.performClick()
                }
                MODULO_FOTOS -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnFotos.performClick()
                }
                MODULO_FOTOGALERIAS -> {
                    sendInfo = "DesarrolloMovil_14"
                    btnFotogalerias.performClick()
                }
                else -> sendInfo = "DesarrolloMovil_14"
            }
            InfoStats3.sendInfoStat(
                context, "7", sendInfo, null, false,
                "grcd1=busquedapalabras:" + Prefs.getPalabraBusqueda(activity)
            )
        } else {
            when (Prefs.getModBusquedaActiva(activity)) {
                MODULO_TODOS -> setButtonSelected(btnTodos)
                MODULO_EI -> setButtonSelected(btnImpreso)
                MODULO_FOTOS_SOCIALES -> setButtonSelected(btnFotosSociales)
                MODULO_VIDEOS -> setButtonSelected(btnVideos)
                MODULO_OPINION -> setButtonSelected(btnOpinion)
                MODULO_FOTOS -> setButtonSelected(btnFotos)
                MODULO_FOTOGALERIAS -> setButtonSelected(btnFotogalerias)
            }
        }
    }

    /**
     * The adapter is attached only when it has items, but results, totals and the no-results view
     * are hidden in every case.
     */
    internal fun mostrarSugerencias() {
        if (sugerenciasAdapter != null) {
            if (sugerenciasAdapter!!.itemCount > 0) {
                recyclerViewSugerencias.adapter = sugerenciasAdapter
                recyclerViewSugerencias.layoutManager = getLayoutManager(activity)
                recyclerViewSugerencias.visibility = View.VISIBLE
                textViewLoMasVisto!!.visibility = View.VISIBLE
                titleBar = resources.getString(R.string.lo_mas_visto)
            }
        }
        rvResults.visibility = View.GONE
        txtTotalBusqueda.visibility = View.GONE
        noResultsView?.visibility = View.GONE
    }

    /**
     * Detaching the adapter frees the suggestion rows while results are shown.
     */
    private fun ocultarSugerencias() {
        recyclerViewSugerencias.adapter = null
        recyclerViewSugerencias.visibility = View.GONE
        textViewLoMasVisto!!.visibility = View.GONE
        rvResults.visibility = View.VISIBLE
        txtTotalBusqueda.visibility = View.VISIBLE
    }

    /**
     * Builds the request body. The section defaults to "0", the dates default to three years ago
     * and today, and a null or empty text falls back to the Compose query. A JSONException is
     * logged and the partly filled object is still returned.
     */
    private fun getParamsJSON(tipoElemento: Int, texto: String?, pagina: Int): JSONObject {
        val jsonParam = JSONObject()
        var query = texto
        try {
            jsonParam.put(FUENTE, requireActivity().resources.getString(R.string.busqueda_idFuente))
            jsonParam.put(
                PRODUCTO,
                requireActivity().resources.getString(R.string.busqueda_idProducto)
            )
            jsonParam.put(ELEMENTO, tipoElemento)
            jsonParam.put(
                SECCION,
                if (Utilities.isNullorEmpty(seccionIds)) "0" else seccionIds
            )
            val fechaInicial = fechaInicial
            val nullorEmpty = Utilities.isNullorEmpty(
                fechaInicial
            )
            jsonParam.put(
                FECHA_INICIAL,
                if (nullorEmpty) Utils.get3YearsAgo(Utils.getCurrentDate(null)) else this.fechaInicial
            )
            jsonParam.put(
                FECHA_FINAL, if (!Utilities.isNullorEmpty(fechaFinal)) fechaFinal else Utils.getCurrentDate(
                    null
                )
            )
            jsonParam.put(
                INDICE_PAGINA,
                pagina
            )
            jsonParam.put(RESULTADOS_POR_PAGINA, pageSize)
            if (Utilities.isNullorEmpty(query)) {
                query = composeViewModel.state.value.searchQuery
            }
            jsonParam.put(TEXTO, query)
            jsonParam.put(HIGHLIGHT, true)
            jsonParam.put(INCLUDERS, true)
        } catch (e: JSONException) {
            Log.e(TAG, "getParamsJSON(): " + e.message)
        }
        Log.i(TAG, "getParamsJSON(): $jsonParam")
        return jsonParam
    }

    /**
     * The query is saved to Prefs even when empty. A non-empty query starts a request only when no
     * other search from here is pending. The new Busqueda is filled by BusquedaParser, and the
     * reply goes to onDownloadData. A non-empty query during a pending search does nothing at all.
     */
    private fun showSearchResults(context: Context, palabraBusqueda: String?) {
        Prefs.setPalabraBusqueda(context, palabraBusqueda)
        if (!Utilities.isNullorEmpty(palabraBusqueda) && executionCompleted) {
            executionCompleted = false
            busqueda = Busqueda(seccionModuloActual)
            val busquedaClient = JsonDownloader()
            busquedaClient.parser(BusquedaParser(seccionModuloActual, busqueda))
                .body(
                    getParamsJSON(
                        seccionModuloActual,
                        palabraBusqueda, paginaActual
                    )
                )
                .async(Utils.getDataManager(context).getConfig(Config.URL_WS_BUSQUEDAS)) { success: Boolean, _ ->
                    onDownloadData(
                        success
                    )
                }
            showLoadingAnimation()
            searchContainer!!.visibility = View.VISIBLE
            // The first module button's label is reset to the articles tab text on each search.
            btnTodos.text = context.resources.getString(R.string.busqueda_tab_arts)
        } else if (Utilities.isNullorEmpty(palabraBusqueda)) {
            // An empty query also clears the pending flag and asks the user to type a word.
            executionCompleted = true
            val msgEscribapalabra: String = context.resources.getString(R.string.msg_escriba_palabra)
            Utilities.showCustomToast(
                msgEscribapalabra,
                Utils.LENGTH_SHORT,
                Utils.TOAST_CENTER,
                requireActivity()
            )
        }
    }

    /**
     * Each button sets its module index, section code, the Compose section label and the theme
     * colour. An unknown ID leaves the module at 0. The choice is persisted, then a search runs if
     * a query is present, or the button is only highlighted if not. Suggestions for the new module
     * are always fetched again.
     */
    override fun onClick(v: View) {
        indexModulo = 0
        paginaActual = 0

        when (v.id) {
            R.id.btnWeb -> {
                setButtonSelected(btnTodos)
                indexModulo = MODULO_TODOS
                seccionModuloActual = 0

                Utils.sendInfostats(
                    context,
                    "7",
                    "DesarrolloMovil_14",
                    null,
                    false,
                    "grcd1=busquedapalabras:" + Prefs.getPalabraBusqueda(activity)
                )

                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_secciones)
                composeViewModel.updateTheme(R.color.colorPrimary)
            }
            R.id.btnImpreso -> {
                setButtonSelected(btnImpreso)
                indexModulo = MODULO_EI
                seccionModuloActual = 1

                Utils.sendInfostats(
                    context,
                    "7",
                    "DesarrolloMovil_8",
                    null,
                    false,
                    "grcd1=busquedapalabras:" + Prefs.getPalabraBusqueda(activity)
                )
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_secciones)
                composeViewModel.updateTheme(R.color.colorPrimary)
            }
            R.id.btnFotosSociales -> {
                setButtonSelected(btnFotosSociales)
                indexModulo = MODULO_FOTOS_SOCIALES
                seccionModuloActual = 9
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_ediciones)
                composeViewModel.updateTheme(R.color.accent_red)
            }
            R.id.btnVideos -> {
                setButtonSelected(btnVideos)
                indexModulo = MODULO_VIDEOS
                seccionModuloActual = 5
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_secciones)
                composeViewModel.updateTheme(R.color.orange_video)
            }
            R.id.btnOpinion -> {
                setButtonSelected(btnOpinion)
                indexModulo = MODULO_OPINION
                seccionModuloActual = 7
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_opinion)
                composeViewModel.updateTheme(R.color.colorPrimary)
            }
            R.id.btnFotos -> {
                setButtonSelected(btnFotos)
                indexModulo = MODULO_FOTOS
                seccionModuloActual = 3
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_secciones)
                composeViewModel.updateTheme(R.color.colorPrimary)
            }
            R.id.btnFotogalerias -> {
                setButtonSelected(btnFotogalerias)
                indexModulo = MODULO_FOTOGALERIAS
                seccionModuloActual = 4
                composeViewModel.updateSectionsLabel(R.string.busqueda_lyt_txt_secciones)
                composeViewModel.updateTheme(R.color.colorPrimary)
            }
        }
        Prefs.setModBusquedaActiva(activity, indexModulo)
        if (!Utilities.isNullorEmpty(composeViewModel.state.value.searchQuery)) {
            // searchText does not check executionCompleted, so switching modules mid-search starts
            // another request.
            searchText(v.context)
            Utils.sendInfostats(
                context, "218",
                if (indexModulo == MODULO_EI) "DesarrolloMovil_8" else "DesarrolloMovil_14", null, false,
                "grcd1=busquedapalabras:" + Prefs.getPalabraBusqueda(activity)
            )
        } else {
            selectModulo(v.context)
        }

        // The keyboard stays up while suggestions are visible and is hidden once results are
        // shown.
        if(recyclerViewSugerencias.visibility != View.VISIBLE) {
            Utils.hideKeyboard(activity)
        }
        val act = requireActivity()
        getSugerenciasBusqueda(act)
    }

    /**
     * Like showSearchResults but with no pending-search guard. Passing null text makes
     * getParamsJSON use the Compose query.
     */
    private fun searchText(context: Context) {
        busqueda = Busqueda(seccionModuloActual)
        showLoadingAnimation()
        val busquedaClient = JsonDownloader()
        busquedaClient.parser(BusquedaParser(seccionModuloActual, busqueda))
            .body(getParamsJSON(seccionModuloActual, null, paginaActual))
            .async(Utils.getDataManager(context).getConfig(Config.URL_WS_BUSQUEDAS)) { success: Boolean, _ ->
                onDownloadData(
                    success
                )
            }
    }

    /**
     * canRequestPage is cleared first so further idle scrolls wait. A non-null nextPage makes
     * onDownloadData append instead of replace.
     */
    private fun requestNextPage(context: Context) {
        canRequestPage = false
        pageRequested = paginaActual + 1
        nextPage = Busqueda(seccionModuloActual)
        val busquedaClient = JsonDownloader()
        busquedaClient.parser(BusquedaParser(seccionModuloActual, nextPage))
            .body(getParamsJSON(seccionModuloActual, null, pageRequested))
            .async(Utils.getDataManager(context).getConfig(Config.URL_WS_BUSQUEDAS)) { success: Boolean, _ ->
                onDownloadData(
                    success
                )
            }
    }

    /**
     * A page is accepted only if it is non-empty, carries the requested page number, and matches
     * the current section (the user may have switched modules). The old placeholder is dropped,
     * the new rows are appended, and a new placeholder is added while pagina < maximoDePaginas -
     * 1. With 5 pages, pages 0 to 3 get one and page 4 does not. A rejected page leaves
     * canRequestPage false.
     */
    private fun attachNextPage() {
        val initResultsOK: Boolean =
            !Utilities.isNullorEmptyList(nextPage!!.resultados) && nextPage!!.pagina == pageRequested
        val sectionOK: Boolean = nextPage!!.tipo == seccionModuloActual
        if (initResultsOK && sectionOK) {
            paginaActual = nextPage!!.pagina
            val results = busqueda!!.resultados.filterNotNull().toMutableList<BusquedaResultados?>()
            results.addAll(nextPage!!.resultados)
            if (nextPage!!.pagina < nextPage!!.maximoDePaginas - 1) {
                results.add(null)
            }

            busqueda?.resultados = results
            (rvResults.adapter as SearchResultsAdapter?)!!.swapData(results)
            canRequestPage = true
        }
        // Cleared in every case, so the next response is treated as a fresh search unless another
        // page is requested.
        nextPage = null
    }

    /**
     * Hides results and the no-results view while the pulse animation runs.
     */
    private fun showLoadingAnimation() {
        ivLoading.visibility = View.VISIBLE
        rvResults.visibility = View.GONE
        noResultsView?.visibility = View.GONE
        Utils.startAnimation(ivLoading.context, ivLoading, R.anim.pulse)
    }

    /**
     * Visibility of the results or the no-results frame afterwards depends on the noResults value
     * set in changeAdapter.
     */
    private fun stopLoadingAnimation() {
        ivLoading.visibility = View.GONE
        showNoResultsFrame()
        Utils.stopAnimation(ivLoading)
    }

    /**
     * Every button gets the selected colour as its stroke, a black fill and white text. The
     * selected one is then filled with that colour and given black text. Videos uses the orange
     * colour, social photos the red accent, and all others colorAccent.
     */
    private fun setButtonSelected(buttonSelected: MaterialButton) {
        var color: Int
        when {
            buttonSelected === btnVideos -> {
                color = R.color.orange_video
            }
            buttonSelected === btnFotosSociales -> {
                color = R.color.accent_red
            }
            else -> {
                color = R.color.colorAccent
            }
        }
        val colorStateList = ColorStateList.valueOf(resources.getColor(R.color.black, null))
        btnTodos.setStrokeColorResource(color)
        btnTodos.backgroundTintList = colorStateList
        btnTodos.setTextColor(Color.WHITE)
        btnImpreso.setStrokeColorResource(color)
        btnImpreso.backgroundTintList = colorStateList
        btnImpreso.setTextColor(Color.WHITE)
        btnVideos.setStrokeColorResource(color)
        btnVideos.backgroundTintList = colorStateList
        btnVideos.setTextColor(Color.WHITE)
        btnFotos.setStrokeColorResource(color)
        btnFotos.backgroundTintList = colorStateList
        btnFotos.setTextColor(Color.WHITE)
        btnFotogalerias.setStrokeColorResource(color)
        btnFotogalerias.backgroundTintList = colorStateList
        btnFotogalerias.setTextColor(Color.WHITE)
        btnFotosSociales.setStrokeColorResource(color)
        btnFotosSociales.backgroundTintList = colorStateList
        btnFotosSociales.setTextColor(Color.WHITE)
        btnOpinion.setStrokeColorResource(color)
        btnOpinion.backgroundTintList = colorStateList
        btnOpinion.setTextColor(Color.WHITE)
        buttonSelected.setStrokeColorResource(color)
        buttonSelected.backgroundTintList =
            ColorStateList.valueOf(resources.getColor(color, null))
        buttonSelected.setTextColor(Color.BLACK)
    }

    /**
     * Reverse of the section codes set in onClick. Any other code leaves the buttons as they are.
     */
    private fun setButtonSelectedBySection(section: Int) {
        when (section) {
            0 -> setButtonSelected(btnTodos)
            1 -> setButtonSelected(btnImpreso)
            3 -> setButtonSelected(btnFotos)
            4 -> setButtonSelected(btnFotogalerias)
            5 -> setButtonSelected(btnVideos)
            7 -> setButtonSelected(btnOpinion)
            9 -> setButtonSelected(btnFotosSociales)
        }
    }

    /**
     * Single column when the app occupies at most half the real screen width, or on a phone in
     * portrait. For example a real width of 2000 px and an app width of 1000 px gives 1000 >=
     * 1000, so a list. Otherwise a grid where every item takes one span.
     */
    private fun getLayoutManager(context: Context?): RecyclerView.LayoutManager? {
        return if (context == null) null else if (Screen.getRealWidth(context) / 2 >= Screen.getWidth(
                context
            ) || (!Screen.isTablet(context) && !Screen.isLandscape(context))
        ) {
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        } else {
            val glManager =
                GridLayoutManager(context, Utils.getNumColumns(context))
            glManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = 1
            }
            glManager
        }
    }

    /**
     * noResults is decided in changeAdapter, so it must run before this.
     */
    private fun showNoResultsFrame() {
        if(noResults) {
            rvResults.visibility = View.GONE
            txtTotalBusqueda.visibility = View.GONE
            noResultsView?.visibility = View.VISIBLE
        }
        else {
            rvResults.visibility = View.VISIBLE
            txtTotalBusqueda.visibility = View.VISIBLE
            noResultsView?.visibility = View.GONE
        }
    }

    /**
     * The null placeholder is ignored when deciding that nothing was found, and the message
     * appears only when showMessage is true. A new adapter is always installed, and the total
     * count is shown as "N resultados para: query".
     */
    private fun changeAdapter(context: Context?, tipoAdapter: Int, showMessage: Boolean) {
        val resultados = busqueda!!.resultados
        noResults = Utilities.isNullorEmptyList(resultados.filterNotNull()) && showMessage

        if(noResults) {
            view?.let {
                Snackbar.make(it, R.string.noResultados, Snackbar.LENGTH_LONG).show()
            }
        }

        rvResults.adapter = SearchResultsAdapter(
            this.context, resultados, tipoAdapter, composeViewModel.state.value.searchQuery
        )
        rvResults.layoutManager = getLayoutManager(context)

        //Muestra el total de resultados
        val totalDeResultados = busqueda!!.getTotalDeResultados()
        titleBar = "$totalDeResultados resultados para: ${composeViewModel.state.value.searchQuery}"
        txtTotalBusqueda.text =
            titleBar

    }

    /**
     * On recreation, the results restored into busqueda are shown again without a no-results
     * message and paging is re-enabled. On a fresh start, the search dates stored in Prefs are
     * cleared.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (savedInstanceState != null) {
            if (busqueda != null) {
                searchContainer!!.visibility = View.VISIBLE
                if (busqueda!!.resultados.size > 0) {
                    changeAdapter(activity, seccionModuloActual, false)
                    canRequestPage = true
                }
            }
            setButtonSelectedBySection(seccionModuloActual)
            MainActivity.getInstance().hideToolbarOnScroll(false)
        } else {
            Prefs.setSearchStartDate(context, "")
            Prefs.setSearchEndDate(context, "")
        }
    }

    /**
     * The scroll listener is active only between onResume and onPause. A sections dialog restored
     * by the child fragment manager is given this fragment's listener again.
     */
    override fun onResume() {
        super.onResume()
        rvResults.addOnScrollListener(scrollListener)
        val dialog =
            childFragmentManager.findFragmentByTag(SeccionesDialog::class.java.name) as SeccionesDialog?
        if (dialog != null) {
            dialog.setListener(seccionesListener)
        }
    }

    /**
     * Saves the filter, page and suggestion state that restoreData reads back. busqueda is saved
     * separately, in onDownloadData.
     */
    override fun onPause() {
        rvResults.removeOnScrollListener(scrollListener)
        viewModel.setSeccionActual(seccionModuloActual)
        viewModel.setPaginaActual(paginaActual)
        viewModel.setFechaInicial(fechaInicial)
        viewModel.setFechaFinal(fechaFinal)
        viewModel.setSeccionIds(seccionIds)
        viewModel.setMostrarSugerencias(recyclerViewSugerencias.visibility == View.VISIBLE)
        viewModel.setSugerenciasModulo(listSugerencias)
        super.onPause()
    }

    override fun onDetach() {
        Utils.hideKeyboard(activity)
        super.onDetach()
    }

    /**
     * Shared completion handler for new searches, module switches and next pages. It does nothing
     * while detached. Success either appends nextPage or shows busqueda, adding a null placeholder
     * when more than one page exists, and skips the no-results message while suggestions are
     * visible. Failure shows a no-internet toast. The loading animation stops either way.
     */
    private fun onDownloadData(success: Boolean) {
        executionCompleted = true
        val act: Activity? = activity
        if (act != null) {
            if (success) {
                if (busqueda != null) {
                    viewModel.setBusqueda(busqueda)
                    if (nextPage != null) {
                        attachNextPage()
                    } else {
                        val resultados = busqueda!!.resultados
                        if (busqueda!!.maximoDePaginas > 1) {
                            resultados.add(null)
                        }
                        changeAdapter(act, seccionModuloActual, recyclerViewSugerencias.visibility != View.VISIBLE)
                        canRequestPage = true
                    }
                }
            } else {
                Toast.makeText(requireContext(), R.string.nointernet, Toast.LENGTH_SHORT).show()
            }
            stopLoadingAnimation()
        }
    }

}
