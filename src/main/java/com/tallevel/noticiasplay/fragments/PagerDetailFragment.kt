/*
 * Shows a list of articles as swipeable pages, one DetailFragment per page. The values given to
 * getInstance only seed a PagerDetailFragmentViewModel. ViewModelProvider uses the factory only
 * when no view model exists yet for this fragment; otherwise the stored values win and are copied
 * back into the fields. The page callback writes the shown position into viewModel.index and
 * reports the article to the activity-scoped ViewModelOnPageChanged. reloadAdapter and
 * getCurrentArticle read that index back. The activity's enabledViewPager LiveData switches
 * swiping on and off.
 */
package com.tallevel.noticiasplay.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.PagerDetailFragmentViewModel
import com.tallevel.noticiasplay.viewmodels.ViewModelOnPageChanged

/**
 * A list of articles swiped one DetailFragment per page. Each page shown is reported to
 * DetailActivity through ViewModelOnPageChanged, which also blocks swiping while the article is
 * closed by the paywall.
 */
class PagerDetailFragment : Fragment() {

    private var lstArticulos: List<ArticuloBase>? = null
    private var index = 0
    private var idSeccion = 0
    private var depthLevel = 0
    private var trialContentId: String? = null
    private lateinit var viewModel: PagerDetailFragmentViewModel
    private val viewModelOnPageChanged: ViewModelOnPageChanged by activityViewModels()
    private var pager: ViewPager2? = null

    private val pageCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            // getOrNull returns early for a position with no article, for example when the list is
            // null.
            val articulo = lstArticulos?.getOrNull(position) ?: return
            // The position is kept in the view model so that reloadAdapter can return to the same
            // page after the adapter is replaced.
            viewModel.index = position
            viewModelOnPageChanged.pageChanged(articulo, position)
        }
    }

    /**
     * Call this only after onCreateView has set viewModel; reading the lateinit property earlier
     * throws.
     */
    fun getCurrentArticle(): ArticuloBase? = lstArticulos?.getOrNull(viewModel.index)

    /**
     * Builds the pages again (new font size or orientation), keeping the page shown.
     */
    fun reloadAdapter() {
        // Without a view there is no pager, so nothing is rebuilt.
        val vp = pager ?: return
        // A fresh adapter makes ViewPager2 create every page's DetailFragment again, so the new
        // pages pick up the current settings.
        vp.adapter = DetailAdapter(this)
        // smoothScroll false jumps straight to the saved page with no visible scroll across the
        // others.
        vp.setCurrentItem(viewModel.index, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The factory arguments matter only the first time; after recreation the existing view
        // model and its list are returned unchanged.
        viewModel = ViewModelProvider(this,
            PagerDetailFragmentViewModel.Factory(index, idSeccion, depthLevel, trialContentId, lstArticulos))
            .get(PagerDetailFragmentViewModel::class.java)
        lstArticulos = viewModel.lstArticulos
        idSeccion = viewModel.idSeccion
        depthLevel = viewModel.depthLevel

        val view = inflater.inflate(R.layout.fragment_pager_detail, container, false)
        val vp: ViewPager2 = view.findViewById(R.id.PagerDetail_vp)
        pager = vp
        vp.registerOnPageChangeCallback(pageCallback)
        reloadAdapter()
        // Observed with viewLifecycleOwner, so the observer is dropped together with the view and
        // never touches a destroyed pager.
        viewModelOnPageChanged.enabledViewPager().observe(viewLifecycleOwner) { vp.isUserInputEnabled = it }
        return view
    }

    override fun onDestroyView() {
        // Unregistering and clearing the reference keeps the fragment from holding the destroyed
        // view's pager.
        pager?.unregisterOnPageChangeCallback(pageCallback)
        pager = null
        super.onDestroyView()
    }

    private inner class DetailAdapter(f: Fragment) : FragmentStateAdapter(f) {
        /**
         * The section name is looked up once per adapter and is null when the data manager has no
         * such section.
         */
        private val nombreSeccion = Utils.getDataManager(f.context).getSeccion(idSeccion)?.nombre

        override fun getItemCount(): Int = lstArticulos?.size ?: 0

        /**
         * The !! holds because getItemCount returns 0 for a null list, so no page is ever
         * requested then.
         */
        override fun createFragment(position: Int): Fragment =
            DetailFragment.getInstance(lstArticulos!![position], position, depthLevel, idSeccion,
                nombreSeccion, true, true, 0)
    }

    companion object {
        const val TAG = "PagerDetailFragment"

        /**
         * Plain field writes on a new instance. They are not saved in arguments, so they survive
         * only through the view model.
         */
        fun getInstance(lstArticulos: List<ArticuloBase>?, index: Int, idSeccion: Int, depthLevel: Int,
                        trialContentId: String?): PagerDetailFragment {
            return PagerDetailFragment().apply {
                this.lstArticulos = lstArticulos
                this.index = index
                this.idSeccion = idSeccion
                this.depthLevel = depthLevel
                this.trialContentId = trialContentId
            }
        }
    }
}
