package com.tallevel.noticiasplay.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.ImpresaActivity
import com.tallevel.noticiasplay.dialogs.FontSizeDialog
import com.tallevel.noticiasplay.dialogs.ImpresaTocDialog
import com.tallevel.noticiasplay.objects.ImpresaArticulo
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.viewmodels.ImpresaDetallePagerFragmentViewModel

/**
 * The articles of one print-edition page as text (ImpresaDetalleFragment), swiped in a pager.
 * ImpresaActivity hands it the clicks of its toolbars (execute); the table of contents
 * (ImpresaTocDialog) moves it to another page or article through PageChangeListener.
 */
class ImpresaDetallePagerFragment : Fragment() {

    interface PageChangeListener {
        fun changePage(position: Int)
        fun changeArticle(position: Int)
    }

    private var seccion: ImpresaSeccion? = null
    private var index = 0
    private lateinit var viewModel: ImpresaDetallePagerFragmentViewModel
    private var pager: ViewPager2? = null

    private val pageListener = object : PageChangeListener {
        override fun changePage(position: Int) {
            index = position
            viewModel.index = position
            setPosition(0)
            loadPage()
        }

        override fun changeArticle(position: Int) {
            setPosition(position)
            pager?.setCurrentItem(position, false)
        }
    }

    private val articulos: List<ImpresaArticulo>
        get() = seccion?.paginas?.getOrNull(index)?.articulos ?: emptyList()

    /**
     * Clicks of ImpresaActivity's toolbars while this fragment is shown.
     */
    fun execute(context: Context, viewId: Int) {
        when (viewId) {
            R.id.ei_detail_toolbar_back_button, R.id.ei_toolbar_back_button -> activity?.onBackPressed()
            R.id.ei_detail_toolbar_font_size_button -> {
                val dialog = FontSizeDialog()
                dialog.setOnFontChangeListener { _ -> loadPage() }
                dialog.show(childFragmentManager, FontSizeDialog.TAG)
            }
            R.id.ei_detail_toolbar_day_night_button -> {
                val night = !Prefs.getNightMode(context)
                Prefs.setNightMode(context, night)
                AppCompatDelegate.setDefaultNightMode(if (night) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO)
            }
            R.id.ei_detail_toolbar_list_button -> {
                val paginas = seccion?.paginas ?: return
                val toc = ImpresaTocDialog()
                toc.setPaginas(paginas)
                toc.setPagePosition(index)
                toc.setArticlePosition(position)
                toc.setPageListener(pageListener)
                // On the back stack, so the dialog's close() (a pop on phones) removes it. Phones show it
                // in the pager's place, full size, as its close() and onStart expect; tablets as a dialog.
                val ft = requireActivity().supportFragmentManager.beginTransaction().addToBackStack(TAG_TOC)
                if (Screen.isTablet(context)) toc.show(ft, TAG_TOC) else ft.replace(R.id.impresa_main_frame, toc, TAG_TOC).commit()
            }
            else -> Log.d(TAG, "execute() sin acción para $viewId")
        }
    }

    private fun loadPage() {
        val vp = pager ?: return
        vp.adapter = ArticulosAdapter(this, articulos)
        vp.setCurrentItem(position, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this, ImpresaDetallePagerFragmentViewModel.Factory(seccion, index))
            .get(ImpresaDetallePagerFragmentViewModel::class.java)
        seccion = viewModel.seccion
        index = viewModel.index
        (activity as? ImpresaActivity)?.setupDetailToolbar()

        val view = inflater.inflate(R.layout.fragment_ei_detalle_pager, container, false)
        val vp: ViewPager2 = view.findViewById(R.id.ImpresaDetallePager_vp)
        pager = vp
        // The article to show is position (the table of contents may have changed it while this view was
        // gone), not the item the pager saved.
        vp.isSaveEnabled = false
        vp.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                setPosition(position)
            }
        })
        loadPage()
        return view
    }

    override fun onDestroyView() {
        pager = null
        super.onDestroyView()
    }

    private class ArticulosAdapter(f: Fragment, private val articulos: List<ImpresaArticulo>) : FragmentStateAdapter(f) {
        override fun getItemCount(): Int = articulos.size
        override fun createFragment(position: Int): Fragment =
            ImpresaDetalleFragment.newInstance(articulos[position], position)
    }

    companion object {
        private const val TAG = "ImpresaDetallePagerFragment"
        private const val TAG_TOC = "ImpresaTocDialog"

        /** Article shown in the pager; shared by the instances, as ImpresaActivity resets it. */
        private var position = 0

        fun setPosition(position: Int) {
            this.position = position
        }

        fun getInstance(seccion: ImpresaSeccion?, index: Int): ImpresaDetallePagerFragment {
            return ImpresaDetallePagerFragment().apply {
                this.seccion = seccion
                this.index = index
            }
        }
    }
}
