/*
 * Shows the articles of one opinion feed in a RecyclerView with pull-to-refresh. onCreate reads
 * the feed URL and portada id from the arguments and builds the personalization objects that the
 * adapters receive. onCreateView gets the view model, copies its cached list, header and timestamp
 * into fields, and picks a list or grid adapter from the column count. fetchData then either shows
 * the cached list or starts an async parse into a new list, and dListener pushes that result into
 * the view model and adapter. The stored timestamp throttles network loads to at most one per
 * timeReload milliseconds.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.tallevel.grdroid.infostats.InfoStatsPersonalize
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.Downloader
import com.tallevel.grdroid.net.JsonDownloader
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grdroid.widgets_personalize.PersonalizeApi
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.BlockAdapter
import com.tallevel.noticiasplay.adapters.PortadaAdapter
import com.tallevel.noticiasplay.adapters.PortadaListAdapter
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import com.tallevel.noticiasplay.parser.ArticuloParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.PortadaOpinionFragmentViewModel

class PortadaOpinionFragment : Fragment() {
    private var header: Header? = null
    private var lstArticles: List<ArticuloBase>? = null
    private var is3: Infostats3? = null
    private lateinit var mRecycler: RecyclerView
    private var numCols = 0
    private var mAdapter: PortadaAdapter<*>? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var timestamp: Long = 0
    /**
     * Minimum gap in ms between network loads; onCreateView replaces it with the
     * VAL_TIME_RELOAD_SECCION config value, with 30000 passed to coarseInt as the fallback.
     */
    private var timeReload: Long = 30000
    private var viewModel: PortadaOpinionFragmentViewModel? = null
    private var personalizeApi: PersonalizeApi? = null
    private var infoStatsPersonalize: InfoStatsPersonalize? = null

    private var feedUrl: String? = null
    private var idPortada = 0
    private val dListener =
        Downloader.DownloadListener { success: Boolean, downloadData ->
            // A load that a newer pull replaced finds another list in lstArticles and is skipped.
            if (success && downloadData?.get(Downloader.KEY_TAG) === lstArticles) {
                // An empty result, or one arriving after onDestroyView cleared mAdapter, leaves
                // the view model and timestamp unchanged, so the next pull is not throttled by it.
                if (!Utilities.isNullorEmptyList(lstArticles) && (mAdapter != null)) {
                    viewModel!!.setListArticulos(lstArticles)
                    viewModel!!.setHeader(header)
                    mAdapter!!.swapData(lstArticles, header, false)
                    timestamp = System.currentTimeMillis()
                    viewModel!!.setTimeStamp(timestamp)
                }
            }
            // Runs after any outcome, including failure or a replaced load, so the spinner stops
            // every time.
            swipeRefreshLayout.isRefreshing = false
        }

    /**
     * The view model outlives the view, so after the view is recreated these fields get back the
     * earlier list and timestamp, and fetchData can skip the network.
     */
    private fun restoreData(){
        feedUrl = viewModel!!.getFeedUrl()
        idPortada = viewModel!!.getIdPortada()
        timestamp = viewModel!!.getTimeStamp()
        header = viewModel!!.getHeader()
        lstArticles = viewModel!!.getListArticulos()
    }

    private fun initViewModel(){
        val factory = PortadaOpinionFragmentViewModel.Factory(feedUrl, idPortada)
        viewModel = ViewModelProvider(this, factory)[PortadaOpinionFragmentViewModel::class.java]
    }

    private fun loadFromWS() {
        // Only reload when at least timeReload ms have passed since the last successful load
        val elapsedTime = System.currentTimeMillis() - timestamp
        // Example: a first load has timestamp 0, so elapsed is the whole epoch time and the load
        // runs; a load 10000 ms after the last one, with timeReload 30000, is refused and logs a
        // wait of 20000 ms.
        if (elapsedTime > timeReload) {
            is3 = Infostats3()
            // The parser fills this new list, which also tags the load for dListener. The cast
            // below holds because an ArrayList was just assigned.
            lstArticles = ArrayList()
            header = Header()

            // The result is delivered to dListener, and lstArticles is passed as the tag that
            // dListener compares against its current list.
            JsonDownloader().parser(
                ArticuloParser(
                    context!!,
                    is3,
                    lstArticles as MutableList<ArticuloBase>,
                    header,
                    null,
                    idPortada
                )
            ).async(feedUrl, dListener, lstArticles)
        } else {
            swipeRefreshLayout.isRefreshing = false
            Log.w(
                TAG,
                "loadFromWS(): too early to load again, wait " + (timeReload - elapsedTime) + " ms"
            )
        }
    }

    private fun fetchData() {
        // A cached non-empty list goes straight to the adapter with no throttle check; only a null
        // or empty list reaches loadFromWS.
        if (Utilities.isNullorEmptyList(lstArticles)) {
            loadFromWS()
        } else {
            mAdapter!!.swapData(lstArticles, header, false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        feedUrl = requireArguments().getString(KEY_FEED_URL)
        idPortada = requireArguments().getInt(KEY_ID_PORTADA)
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

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.fragment_portada, container, false)

        initViewModel()
        restoreData()

        timeReload = Utilities.coarseInt(
            Utils.getDataManager(inflater.context)
                .getConfig(Config.VAL_TIME_RELOAD_SECCION), 30000
        ).toLong()

        numCols = Utils.getNumCols(inflater.context)
        mRecycler = view.findViewById(R.id.recycler_test)
        val layoutManager: RecyclerView.LayoutManager

        // A single column uses a vertical linear list; any other count uses BlockAdapter inside a
        // grid with numCols spans.
        if (numCols == 1) {
            mAdapter = PortadaListAdapter(inflater, true, 0, null, personalizeApi, infoStatsPersonalize)
            layoutManager = LinearLayoutManager(inflater.context, RecyclerView.VERTICAL, false)
        } else {
            mAdapter = BlockAdapter(
                numCols,
                inflater.context,
                true,
                0,
                null,
                personalizeApi,
                infoStatsPersonalize
            )
            layoutManager =
                GridLayoutManager(inflater.context, numCols, RecyclerView.VERTICAL, false)
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val groupItemSpan = (mAdapter as BlockAdapter).getGroupItemSpan(position)
                    // Example with numCols 3: a group span of 0 or less fills the whole row (3
                    // spans), while a span of 1 takes one column.
                    return if (groupItemSpan <= 0) numCols else groupItemSpan
                }
            }

        }

        mRecycler.adapter = mAdapter
        mRecycler.layoutManager = layoutManager
        swipeRefreshLayout = view.findViewById(R.id.swipeContainer)

        // A pull goes through the same throttle, so a pull made too early only turns the spinner
        // off.
        swipeRefreshLayout.setOnRefreshListener { this.loadFromWS() }

        fetchData()

        return view
    }

    /**
     * Clearing mAdapter here makes a load that finishes without a view skip the swap in dListener.
     */
    override fun onDestroyView() {
        mRecycler.adapter = null
        mAdapter = null
        super.onDestroyView()
    }

    companion object {

        val TAG: String = "PortadaOpinionFragment"

        private const val KEY_FEED_URL = "feedUrl"
        private const val KEY_ID_PORTADA = "idPortada"

        /**
         * The arguments, which a fragment that the system recreates keeps, fill these fields in
         * onCreate; they reach the view model through its factory.
         */
        fun getInstance(idPortada: Int, feedUrl: String?): PortadaOpinionFragment {
            val instance = PortadaOpinionFragment()
            // Storing the values in the arguments bundle lets onCreate read them again when the
            // system recreates the fragment.
            instance.arguments = Bundle().apply {
                putString(KEY_FEED_URL, feedUrl)
                putInt(KEY_ID_PORTADA, idPortada)
            }
            return instance
        }
    }
}
