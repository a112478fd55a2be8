/*
 * Shows one module's section covers as swipeable pages and keeps the chosen module, the shown
 * section and the loaded section list in a view model, so they survive when the view is recreated.
 * onCreateView builds the view model from the arguments stored by getInstance, then restores the
 * ids and the list and moves the pager to the matching page. Each page change updates the main
 * activity's title, menu and left menu and the search label, and sends analytics hits. onStop
 * caches the list in the view model, and selectPortada swaps in another module's list when the
 * module changes.
 */
package com.tallevel.noticiasplay.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.adapters.PortadaPagerAdapter
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.PortadaPagerFragmentViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val TAG = "PortadaPagerFragment"
class PortadaPagerFragment: Fragment() {
    private var idModulo: Int = 0
    private var lstSeccionLite: List<SeccionLite>? = null
    private var currentItem = 0
    private var idPortada = 0
    private var adapter: PortadaPagerAdapter? = null
    private lateinit var pager:ViewPager2
    private var viewModel: PortadaPagerFragmentViewModel? = null

    /**
     * The list is reloaded only when the module differs; for the same module the call just jumps
     * to the page. onCreateView must have run first, since the view model, adapter and pager are
     * used unchecked.
     */
    fun selectPortada(context: Context, idPortada: Int, idModulo:Int){
        if(this.idModulo != idModulo) {
            this.idPortada = idPortada
            this.idModulo = idModulo
            viewModel!!.idPortada = idPortada
            viewModel!!.idModulo = idModulo
            // The list that onStop cached belongs to the old module.
            viewModel!!.setLstSeccionLite(emptyList())
            lstSeccionLite = getSeccionesLite(context, idModulo)
            adapter!!.swapData(lstSeccionLite)
        }
        // If idPortada is not in the list, findPosition returns 0, so the first page is shown.
        pager.setCurrentItem(findPosition(idPortada),false)
    }

    /**
     * The list has to be loaded before findPosition runs, because the position is looked up in
     * that list.
     */
    private fun restoreData(context: Context){
        idPortada = viewModel!!.idPortada
        idModulo = viewModel!!.idModulo
        lstSeccionLite = getSeccionesLite(context, idModulo)
        currentItem = findPosition(idPortada)
    }

    /**
     * The provider is scoped to this fragment, so a recreated view gets the same view model back.
     * The argument values passed to the factory only seed a view model that does not exist yet.
     */
    private fun initViewModel(){
        viewModel = ViewModelProvider(
                this, PortadaPagerFragmentViewModel.Factory(requireArguments().getInt(KEY_ID_MODULO),
                    requireArguments().getInt(KEY_ID_SECCION)))
                .get(PortadaPagerFragmentViewModel::class.java)
    }

    /**
     * This is a linear search by section id that returns 0 when nothing matches. For example, with
     * ids [5, 9, 12] and idSeccion 9 it returns 1, and with idSeccion 7 it returns 0.
     */
    private fun findPosition(idSeccion: Int): Int {
        for (i in 0 until lstSeccionLite!!.size) {
            if (lstSeccionLite!![i].id == idSeccion) {
                return i
            }
        }
        return 0
    }

    /**
     * A cached non-empty list in the view model wins over a database read. With a null context the
     * cache is returned as it is, even if it is null. For example, module 3 reads type 2 with
     * images, and module 4 reads type 4 without images.
     */
    private fun getSeccionesLite(context: Context?, idModulo: Int): List<SeccionLite>? {
        // Module 1 maps to section type 1, module 3 to type 2, any other module to type 4
        var idTipo = 4
        val withImages = idModulo != 4
        var lstSeccionLite: List<SeccionLite>?  = viewModel!!.lstSeccionLite

        if (context != null && Utils.isNullorEmptyList(lstSeccionLite)) {

            when (idModulo) {
                1 -> idTipo = 1
                3 -> idTipo = 2
            }
            val dm = Utils.getDataManager(context)
            lstSeccionLite = dm.getSeccionesLite(idTipo, withImages, false)
        }
        return lstSeccionLite
    }

    /**
     * The mode is posted only while the view exists. postValue lets callers run on any thread.
     */
    fun reloadAdapter(readerMode: Boolean) {
        if( view != null) {
            viewModel?.updateTextMode?.postValue(readerMode)
        }
    }

    /**
     * Clears the left menu's highlight, which onPageSelected sets, once the pager leaves the
     * screen.
     */
    override fun onDestroyView() {
        LeftMenu.resetSelected()
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view= inflater.inflate(R.layout.fragment_portada_pager, container, false)

        initViewModel()

        val context = inflater.context
        restoreData(context)

        pager = view.findViewById(R.id.pager_portada)
        adapter = PortadaPagerAdapter(this, lstSeccionLite)
        pager.adapter = adapter
        // Passing false jumps straight to the page without a scroll animation.
        pager.setCurrentItem(currentItem, false)

        MainActivity.getInstance()?.run {
            // currentItem comes from restoreData, so it is 0 when the saved section id was not
            // found.
            val seccion = lstSeccionLite?.get(currentItem)
            setSecondaryTitle(seccion?.name ?: "")
            setCurrentPortada(idPortada)
            findViewById<TextView>(R.id.secondary_title).visibility = View.VISIBLE
            seccion?.let { enableTextFototienda(requireContext(), it) }
        }

        sendHitIS3Portada(lstSeccionLite?.get(currentItem))

        activity?.findViewById<ImageView>(R.id.btnUtilerias)?.visibility = View.GONE
        activity?.findViewById<TextView>(R.id.tvUtilerias)?.visibility = View.GONE
        activity?.findViewById<ImageView>(R.id.back)?.visibility = View.VISIBLE
        activity?.findViewById<LinearLayout>(R.id.containerButtonsMenu)?.visibility = View.VISIBLE

        return view
    }

    override fun onResume() {
        super.onResume()
        // The page callback is registered only while the fragment is resumed. onPause unregisters
        // it, which keeps it from being added twice.
        pager.registerOnPageChangeCallback(opcListener)
        // After waiting WAIT_DEFAULT milliseconds, this sets the menu listener for the current
        // page. The step is skipped if the activity, view or adapter is gone by then.
        CoroutineScope(Dispatchers.Main).launch {
            delay(Utils.WAIT_DEFAULT.toLong())
            MainActivity.getInstance()?.also { mainActivity ->
                view?.also { _ ->
                    adapter?.also { adapter ->
                        mainActivity.setOnMenuVisibility(adapter.getMenuListener(currentItem))
                    }
                }
            }
        }
    }

    override fun onPause() {
        pager.unregisterOnPageChangeCallback(opcListener)
        super.onPause()
    }

    override fun onStop() {
        // Only a non-empty list is cached, so an empty list from selectPortada never replaces a
        // loaded one.
        if (!Utils.isNullorEmptyList(lstSeccionLite)) {
            viewModel!!.setLstSeccionLite(lstSeccionLite!!)
        }
        super.onStop()
    }

    private val opcListener: ViewPager2.OnPageChangeCallback = object : ViewPager2.OnPageChangeCallback(){
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }
        // The page position is the list index, so the section is read from the same list the
        // adapter was built or swapped with. Saving idPortada to the view model lets restoreData
        // reopen this page.
        override fun onPageSelected(position: Int) {
            currentItem = position
            val seccion = lstSeccionLite!![currentItem]
            idPortada = seccion.id
            viewModel!!.idPortada = (idPortada)

            MainActivity.getInstance()?.also {
                    it.setSecondaryTitle(seccion.name!!)
                    it.setCurrentPortada(seccion.id)
                    it.setOnMenuVisibility(adapter!!.getMenuListener(position))
                    it.selectSection(seccion.id)

                    LeftMenu.changeSelected(seccion.id)
            }
            activity?.also {
                enableTextFototienda(it, seccion)
            }
            sendHitIS3Portada(seccion)
        }
        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    /**
     * Looks up the section's analytics data by id. It sends a Cxense hit with the configured user
     * and site group, then an Infostats hit for the same section. sl must not be null.
     */
    private fun sendHitIS3Portada(sl: SeccionLite?) {
        val dm = Utils.getDataManager(activity)
        val seccion = dm.getSeccionInfostats(sl!!.id)
        val cxUsername = Utils.getDataManager(activity).getConfig(Config.CX_USERNAME)
        val idSite = Utils.getDataManager(activity).getConfig(Config.CX_SITEGROUP_ID)
        GRCxense.sendCXenseHit(cxUsername, "api&user&CXENSE_API_KEY_PLACEHOLDER", idSite,
                seccion.urlCanonica, Utilities.getReffpUser(activity), getString(R.string.idgrupo))
        Utils.sendInfostats(activity, seccion.iS3IdMod, seccion.infostatsIdfp,
                seccion.infostatsFechapub)
    }

    /**
     * The config value is a bracketed, comma-separated id list; "[12,34]" becomes [12, 34]. A
     * space after a comma makes toInt throw, and the catch then logs it and leaves the label
     * unchanged.
     */
    fun enableTextFototienda(context: Context, sl: SeccionLite) {
        try{
            val idsSections = Utils.getDataManager(context).getConfig(Config.ID_PORTADA_SOCIALES)
                ?.removeSurrounding("[", "]")
                ?.split(",")
                ?.map { it.toInt() }

            val searchFrom: TextView? = activity?.findViewById(R.id.tvSearchFromSection)

            if (idsSections != null && idsSections.contains(sl.id)) {
                searchFrom?.visibility = View.VISIBLE
                searchFrom?.text = getString(R.string.fototienda).uppercase()
            } else {
                // INVISIBLE keeps the label's layout space, unlike GONE.
                searchFrom?.visibility = View.INVISIBLE
                searchFrom?.text = getString(R.string.buscador)
            }
        }catch (e:Exception){
            Log.w(TAG, "enableTextFototienda() ${e.message}")
        }
    }

    companion object {
        private const val KEY_ID_SECCION = "idSeccion"
        private const val KEY_ID_MODULO = "idModulo"

        fun getTAG(): String {
            return TAG
        }

        /**
         * Builds the fragment with the section and module ids that initViewModel reads back
         * through requireArguments.
         */
        fun getInstance(idSeccion: Int, idModulo: Int): PortadaPagerFragment {
            val f = PortadaPagerFragment()
            // Kept for a fragment that the system recreates without its view model.
            f.arguments = Bundle().apply {
                putInt(KEY_ID_SECCION, idSeccion)
                putInt(KEY_ID_MODULO, idModulo)
            }
            return f
        }
    }
}
