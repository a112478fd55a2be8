/*
 * Shows a grid of print-edition page thumbnails and, when one is tapped, hands its position to
 * ImpresaSeccionFragment and navigates back. getInstance writes the pages and aspect straight into
 * the fields, and onCreateView passes them to a ViewModel factory and then reads them back, so
 * after recreation the values come from the retained ViewModel rather than the reset fields.
 * MainActivity's header is hidden from onResume until onStop. An empty page list makes the
 * fragment pop itself off the back stack.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.adapters.ImpresaThumbsAdapter
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.ImpresaThumbsFragmentViewModel

class ImpresaThumbsFragment : Fragment() {
    private var paginas: List<ImpresaPagina>? = null
    /**
     * Default ratio, kept unless getInstance receives a positive aspect.
     */
    private var aspect = 0.52395767f
    private var viewModel: ImpresaThumbsFragmentViewModel? = null

    private fun initViewModel() {
        // The factory's arguments are used only when no ViewModel exists yet for this fragment; on
        // recreation the existing instance is returned and its stored values win.
        viewModel = ViewModelProvider(this, ImpresaThumbsFragmentViewModel.Factory(paginas, aspect)).get(
            ImpresaThumbsFragmentViewModel::class.java)
    }

    private fun restoreData() {
        // Must run after initViewModel; aspect!! requires the ViewModel to hold a non-null aspect.
        paginas = viewModel!!.paginas
        aspect = viewModel!!.aspect!!
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val context = inflater.context
        val view = inflater.inflate(R.layout.fragment_ei_thumbnails, container, false)
        initViewModel()
        restoreData()

        val colsPortrait = 2
        val colsLandscape = 4
        val colsTablet = if (Screen.isTablet(context)) 2 else 0
        // Phone portrait 2, phone landscape 4, tablet portrait 4, tablet landscape 6 columns.
        val cols = (if (Screen.isPortrait(context)) colsPortrait else colsLandscape) + colsTablet
        // Copied into a new list, or null when there are no pages.
        val list = if (!Utils.isNullorEmptyList(paginas)) ArrayList(paginas!!) else null

        val layoutManager = GridLayoutManager(context, cols, RecyclerView.VERTICAL, false)
        // The first item spans the whole row
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // With 4 columns, item 0 fills row one and items 1 to 4 share row two.
                return if (position == 0) cols else 1
            }
        }
        val rcyThumbs = view.findViewById<RecyclerView>(R.id.ImpresaThumbs_rcy_thumbnails)
        rcyThumbs.layoutManager = layoutManager
        // colsTablet + colsPortrait is this device's portrait column count (2 or 4). It is
        // passed whatever the current orientation is.
        val impresaThumbsAdapter = ImpresaThumbsAdapter(inflater, list?.toMutableList(), mOnThumbClickListener, aspect, colsTablet + colsPortrait, cols)

        rcyThumbs.adapter = impresaThumbsAdapter
        return view
    }

    override fun onResume() {
        super.onResume()
        val mainActivity = MainActivity.getInstance()
        if (mainActivity != null) {
            mainActivity.showHeader(false)
            if (Utils.isNullorEmptyList(paginas)) {
                // The fragment can't show anything without pages, so it removes itself as soon as
                // it becomes visible.
                MainActivity.getInstance()!!.supportFragmentManager.popBackStack()
            }
        }
    }

    override fun onStop() {
        // Restores the header that onResume hid.
        MainActivity.getInstance()!!.showHeader(true)
        super.onStop()
    }

    private val mOnThumbClickListener = ImpresaThumbsAdapter.OnThumbClickListener { position: Int ->
        ImpresaSeccionFragment.setPagePosition(position)
        // The position is stored before leaving, so the previous screen can read it when it comes
        // back.
        if (activity != null) {
            activity!!.onBackPressed()
        }
    }

    override fun onDestroyView() {
        val view = view
        if (view != null) {
            // The adapter is read before being detached so it can still be released afterwards.
            val adapter = (view.findViewById<View>(R.id.ImpresaThumbs_rcy_thumbnails) as RecyclerView).adapter
            (view.findViewById<View>(R.id.ImpresaThumbs_rcy_thumbnails) as RecyclerView).adapter = null
            if (adapter is ImpresaThumbsAdapter) {
                adapter.release()
            }
        }
        super.onDestroyView()
    }

    companion object {
        val TAG = "ImpresaThumbs"
        val KEY = "Impresa_thumb_data"
        /**
         * Pages travel only through the fields, not the arguments, so they reach a recreated
         * instance only via the ViewModel.
         */
        fun getInstance(lstPaginas: List<ImpresaPagina>?, aspect: Float): ImpresaThumbsFragment {
            val frg = ImpresaThumbsFragment()
            frg.paginas = lstPaginas
            if (aspect > 0) {
                frg.aspect = aspect
            }
            return frg
        }
    }
}
