/*
 * Shows a table of contents for a printed edition as a dialog. A Compose header steps between
 * pages, and a Compose list shows the articles of the current page. The page list and positions
 * come in through setters and are kept in ImpresaTocDialogViewModel so they survive recreation.
 * They are then pushed into an ImpresaTOCViewModel whose uiState both composables collect. A page
 * move updates the local index, the stored ViewModel and the PageChangeListener, in that order.
 * Picking an article notifies the listener and closes the dialog, which is dismissed on tablets
 * and popped from the back stack on phones.
 */
package com.tallevel.noticiasplay.dialogs

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.fragments.ImpresaDetallePagerFragment
import com.tallevel.noticiasplay.impresatoc.ui.ImpresaTOCViewModel
import com.tallevel.noticiasplay.impresatoc.ui.components.ImpresaTOCArticleList
import com.tallevel.noticiasplay.impresatoc.ui.components.ImpresaTocHeader
import com.tallevel.noticiasplay.interfaces.Navigable
import com.tallevel.noticiasplay.objects.ImpresaPagina
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.ImpresaTocDialogViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ImpresaTocDialog : DialogFragment(), Navigable {

    /**
     * Zero-based index into paginas of the page whose articles are listed; the header shows it
     * plus one.
     */
    private var pagePosition: Int = 0
    private var articlePosition: Int = 0
    private var initPage: Int = 0

    private lateinit var header: ComposeView
    private lateinit var articlesLC: ComposeView
    lateinit var composeViewModel: ImpresaTOCViewModel

    private var isTablet: Boolean = false

    private var paginas: MutableList<ImpresaPagina> = ArrayList()
    private var pageListener: ImpresaDetallePagerFragment.PageChangeListener? = null

    /**
     * restoreData copies the page list and positions back from here, so they outlive configuration
     * changes.
     */
    private lateinit var viewModel: ImpresaTocDialogViewModel

    private val cListener = View.OnClickListener { v ->
        this.executeNavigation(v.tag.toString().toInt())
    }

    fun getPagePosition(): Int {
        return this.pagePosition
    }

    fun setPagePosition(pagePosition: Int) {
        this.pagePosition = pagePosition
    }

    fun getArticlePosition(): Int {
        return this.articlePosition
    }

    fun setArticlePosition(articlePosition: Int) {
        this.articlePosition = articlePosition
    }

    fun getPaginas(): MutableList<ImpresaPagina> {
        return this.paginas
    }

    /**
     * initViewModel reads this list only when the ViewModel is first created; after that
     * restoreData replaces the field with the ViewModel's copy.
     */
    fun setPaginas(paginas: MutableList<ImpresaPagina>) {
        this.paginas = paginas
    }

    fun getPageListener(): ImpresaDetallePagerFragment.PageChangeListener? {
        return this.pageListener
    }

    /**
     * A null listener means page changes and article picks are not reported to anyone.
     */
    fun setPageListener(pageListener: ImpresaDetallePagerFragment.PageChangeListener?) {
        this.pageListener = pageListener
    }

    /**
     * If the current page has no articulos, or the conversion yields null, the article list keeps
     * its old contents.
     */
    private fun updateData() {
        paginas[pagePosition].articulos?.let {
            composeViewModel.listConverter(it)
        }?.let {
            composeViewModel.updateArticles(it)
        }
    }

    /**
     * Runs as a coroutine on the main dispatcher, so a call from onCreateView returns before the
     * dialog is actually removed.
     */
    internal fun close() {
        CoroutineScope(Dispatchers.Main).launch {
            if (isTablet) {
                dismissAllowingStateLoss()
            } else {
                activity?.supportFragmentManager?.popBackStack()
            }
        }
    }

    private fun initViewModel() {

        // The factory is used only when no ViewModel exists yet for this fragment; on recreation
        // the stored instance is returned and the current field values are ignored.
        viewModel = ViewModelProvider(
            this,
            ImpresaTocDialogViewModel.Factory(paginas, pagePosition, articlePosition)
        ).get(ImpresaTocDialogViewModel::class.java)

        // A new instance is made on every view creation, so restoreData must refill its state each
        // time.
        composeViewModel = ImpresaTOCViewModel()
    }

    private fun restoreData() {

        paginas = viewModel.listPaginas
        pagePosition = viewModel.pagePosition
        articlePosition = viewModel.articlePosition
        if (!Utils.isNullorEmptyList(this.paginas)) {

            this.paginas[pagePosition].articulos?.let {
                composeViewModel.listConverter(it)
            }?.let {
                composeViewModel.updateArticles(it)
                composeViewModel.updateTotalPages(this.paginas.size)
                // The selected page is 1-based, so pagePosition 2 is shown as page 3.
                composeViewModel.updateSelectedPage(pagePosition + 1)
            }
        }

    }

    /**
     * With 5 pages this is 4; with an empty list it is -1.
     */
    override fun getMaxPosition(): Int {
        return this.paginas.size - 1
    }

    override fun getActualPosition(): Int {
        return pagePosition
    }

    /**
     * Values other than 0 and 1 leave the index unchanged but still refresh the list and notify
     * the listener.
     */
    override fun executeNavigation(move_type: Int) {

        // 0 moves to the previous page, 1 to the next one
        when (move_type) {
            0 -> pagePosition--
            1 -> pagePosition++
        }
        updateData()
        // Keeps the stored copy in step, so a recreated dialog reopens on this page.
        viewModel.updatePagePosition(pagePosition)
        pageListener?.changePage(pagePosition)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context: Context = inflater.context
        isTablet = Screen.isTablet(context)

        dialog?.let { dialog ->
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window?.setBackgroundDrawableResource(R.drawable.bkg_ei_toc_dialog)
        }

        val rootView =
            inflater.inflate(R.layout.dialog_ei_toc, container, false)

        header = rootView.findViewById(R.id.cv_impresatoc_header)
        articlesLC = rootView.findViewById(R.id.cv_impresatoc_list)

        /**
         * Restore viewModel & data
         */
        initViewModel()
        // restoreData must follow initViewModel, because it reads viewModel and writes
        // composeViewModel.
        restoreData()

        // When there are no pages, the content below is never set and close() removes the dialog
        // asynchronously.
        if (paginas.isEmpty()) {
            close()
        }
        if (paginas.isNotEmpty()) {
            // Falls back to the first page if the stored index is past the end of the list.
            pagePosition = if (pagePosition < paginas.size) pagePosition else 0

            header.setContent {
                val uiState = composeViewModel.uiState.collectAsState().value
                ImpresaTocHeader(uiState.selectedPage,
                    uiState.totalPages,
                    { dir ->
                        executeNavigation(dir)
                        // The direction is passed to both, so the fragment's index and the Compose
                        // state move together.
                        composeViewModel.navigatePages(dir)
                    })
            }

            articlesLC.setContent {
                val uiState = composeViewModel.uiState.collectAsState().value
                ImpresaTOCArticleList(uiState.articles, { index ->
                    pageListener?.changeArticle(index)
                    // After an article is picked, the listener is told its index and the table of
                    // contents goes away.
                    close()
                })
            }
        }

        initPage = pagePosition
        // On phones the dialog fills the screen width, so it gets an opaque black background.
        if (!isTablet) {
            rootView.setBackgroundColor(Color.BLACK)
        }

        return rootView
    }

    override fun onStart() {
        // On phones the activity toolbar is hidden while the dialog is shown.
        if (!isTablet) {
            val toolbar = activity?.findViewById<Toolbar>(R.id.ei_toolbar_container)
            toolbar?.visibility = View.GONE
        }

        val dialog: Dialog? = dialog
        val activity: MainActivity = MainActivity.getInstance()
        // headerHeight is used below as the window's top offset and is subtracted from its height.
        val headerHeight: Int = activity.headerHeight
        if (!Screen.isTablet(activity)) {
            activity.showHeader(false)
        }

        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true)
            val window = dialog.window

            if (window != null) {
                window.apply {
                    val context: Context = requireActivity().baseContext
                    val attributes = attributes

                    // The window is anchored at the top-right corner, and the screen behind it is
                    // not dimmed.
                    setGravity(Gravity.TOP or Gravity.END)
                    clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

                    // Width fraction: 1 on phones, .45 on tablets in portrait and .35 in
                    // landscape; for example, 1600 px × .45 = 720 px.
                    var per_w = 1f
                    if (Screen.isTablet(context)) {
                        per_w = if (Screen.isPortrait(context)) {
                            .45f
                        } else {
                            .35f
                        }
                    }
                    attributes.x = 0
                    // A y offset equal to the header height places the dialog just below the app
                    // header.
                    attributes.y = headerHeight

                    // The height uses the smaller screen side minus the header and 80 units scaled
                    // by density; for example, 1080 − 150 − 80×3 = 690 px.
                    val paddingTopBottom = 80
                    (Screen.getWidth(context) * per_w).toInt().let {
                        attributes.width = it
                    }
                    ((Screen.getHeight(context).coerceAtMost(Screen.getWidth(context)) - headerHeight - (paddingTopBottom * Screen.getDensidad(
                        context
                    ))).toInt()).let {
                        attributes.height = it
                    }
                    this.attributes = attributes
                }
            }
        }
        // Attributes are set before super.onStart(), which is where DialogFragment shows the
        // dialog.
        super.onStart()
    }
}
