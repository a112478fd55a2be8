/*
 * Hosts the print-edition reader, in which one frame swaps among section, thumbnail-grid and
 * detail-pager fragments, and a left drawer either opens other screens or reloads the current
 * section. The section to show is handed over through the companion's static seccionData, which
 * open() sets before starting the activity, and onCreate moves it into a ViewModel so it outlives
 * recreation. updateSectionPosition keeps the fields, the ViewModel and the toolbar buttons in
 * step as the section and page change. A single click listener serves both toolbars and passes
 * every click to the detail pager while that pager is present. The drawer and app-bar listeners
 * are attached in onResume and detached in onPause, onStop or onDestroy.
 */
package com.tallevel.noticiasplay.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.fragments.ImpresaDetallePagerFragment
import com.tallevel.noticiasplay.fragments.ImpresaSeccionFragment
import com.tallevel.noticiasplay.fragments.ImpresaThumbsFragment
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.viewmodels.ImpresaActivityViewModel
import com.radaee.pdf.Global
import java.util.Locale

class ImpresaActivity : ParentActivity() {

    /**
     * Kept as a field so the same instance is registered in onResume and removed in onStop and
     * onDestroy.
     */
    private val listener = { s: SeccionLite -> openSection(s) }
    private lateinit var viewModel: ImpresaActivityViewModel
    /**
     * mSeccion and mSeccionPage mirror viewModel.impresaSeccion and viewModel.seccionPage and are
     * restored from it in onCreate.
     */
    private var mSeccion: ImpresaSeccion? = null
    private var mSeccionPage = 0
    /**
     * Starts true to match an expanded app bar at offset 0, so only a change away from that state
     * is reported.
     */
    private var lastToolbarVisibility = true
    private var oclMenu: View.OnClickListener? = null
    /**
     * Built in setupListeners, added to the app bar in onResume and removed in onPause.
     */
    private var mOnOffsetChangedListener: AppBarLayout.OnOffsetChangedListener? = null
    private var mOnMenuVisibilityListener: ActionBar.OnMenuVisibilityListener? = null

    /**
     * Routes a drawer selection by the scheme prefix of its feedUrl; query parameters such as
     * seccion, source, titulo and id are read with Utilities.getQueryString.
     */
    private fun openSection(s: SeccionLite) {
        // Parsed before branching but used only by the final fallback, which looks up the section
        // by this id.
        val id = s.id.toInt()
        val feedUrl = s.feedUrl ?: ""
        val fm = supportFragmentManager
        if (feedUrl.startsWith("gr://edimpresa")) {
            val seccion = Utilities.getQueryString(feedUrl, "seccion")
            loadFragment(
                EdicionImpresaFragment.newInstance(true, seccion),
                "EdicionImpresa",
                false
            )
            Utils.sendInfostats(applicationContext, "42", "DesarrolloMovil_56", null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://navegador")) {
            // The source parameter is the page WebviewActivity opens, and titulo is passed as its
            // title.
            val selectedUrl = Utilities.getQueryString(feedUrl, "source")!!
            WebviewActivity.openWeb(selectedUrl, this, Utilities.getQueryString(feedUrl, "titulo"), true)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://radio")) {
            // These branches hand navigation to the MainActivity singleton, naming the target
            // screen by its fully qualified class name.
            MainActivity.getInstance().openContent(1,
                "com.tallevel.noticiasplay.activities.RadioActivity", "Radio Reforma", null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://buscador")) {
            MainActivity.getInstance().openContent(2,
                "com.tallevel.noticiasplay.fragments.SearchFragment", "Búsquedas", null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://alertas")) {
            MainActivity.getInstance().openContent(1,
                "com.tallevel.noticiasplay.activities.PushActivity", "Alertas", null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://escuchar")) {
            MainActivity.getInstance().openContent(1,
                "com.tallevel.noticiasplay.playlists.PlaylistActivity", "Escuchar Notas", null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://fototienda")) {
            MainActivity.getInstance().openContent(1,
                "com.tallevel.noticiasplay.activities.FototiendaActivity", "Fototienda",null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://configurar")) {
            // With id=publicidad, PublicidadActivity opens; any other id opens SettingsActivity.
            val idStr = Utilities.getQueryString(feedUrl, "id")!!
            if (idStr != "" && idStr == "publicidad") {
                MainActivity.getInstance().openContent(1,
                    "com.tallevel.noticiasplay.activities.PublicidadActivity","Configuración Publicidad", null)
            } else {
                MainActivity.getInstance().openContent(1,
                    "com.tallevel.noticiasplay.activities.SettingsActivity",  "Configuración", null)
            }
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://micarpeta")) {
            MainActivity.getInstance().openContent(1,
                "com.tallevel.noticiasplay.activities.MiCarpetaActivity","Favoritos",null)
        } else if (feedUrl.lowercase(Locale.ROOT).startsWith("gr://ayuda")) {
            MainActivity.getInstance().openContent(8,
                "com.tallevel.noticiasplay.activities.SettingsActivity", "Ayuda",null)
        } else {
            // Any other URL reloads the section fragment in place with the section fetched by id.
            // If the frame holds another kind of fragment, nothing is loaded.
            when (val fragment = fm.findFragmentById(R.id.impresa_main_frame)) {
                is ImpresaSeccionFragment -> {
                    val seccionEI = Utils.getDataManager(this)
                        .getSeccionEI(id.toString(), EdicionImpresaFragment.isToday())
                    fragment.loadSeccion(null, 0, seccionEI)
                }
            }
        }
        // Runs after every branch, so the drawer closes whatever was chosen.
        val drawer = findViewById<DrawerLayout>(R.id.impresa_drawer_layout)
        drawer.closeDrawer(GravityCompat.START)
    }

    /**
     * Shows the main toolbar, hides the detail toolbar and dims the detail button when the page
     * has no articles. For example, with 3 pages and sectionPage 3, isValid is false and the &&
     * stops before indexing, so the alpha becomes .33.
     */
    private fun setupMainToolbar(section: ImpresaSeccion, sectionPage: Int) {
        val isValid = sectionPage < section.paginas.size
        val hasArticles = isValid && !Utilities.isNullorEmptyList(section.paginas[sectionPage].articulos)
        findViewById<View>(R.id.ei_toolbar_container).visibility = View.VISIBLE
        findViewById<View>(R.id.ei_toolbar).visibility = View.VISIBLE
        findViewById<View>(R.id.ei_detail_toolbar).visibility = View.GONE
        findViewById<View>(R.id.ei_toolbar_detail_button)
            .alpha = if (hasArticles) 1F else .33F
        Log.i(
            TAG,
            "SetupMainToolbar() [" + section.nombre + "]page:" + sectionPage + ", hasArticles:" + hasArticles
        )
    }

    private fun setupListeners() {
        // Any button whose alpha is not exactly 1 counts as disabled, so the dimming done in
        // setupMainToolbar and onContentStatusUpdated also turns clicks off.
        oclMenu = View.OnClickListener { v ->
            if (v.alpha != 1f) return@OnClickListener
            val fm = supportFragmentManager
            val fragment = fm.findFragmentByTag("ImpresaDetallePager")
            // While the detail pager is present, every click, including back, goes to the pager
            // with the clicked view's id.
            if (fragment is ImpresaDetallePagerFragment) {
                fragment.execute(v.context, v.id)
            } else {
                when (v.id) {
                    R.id.ei_toolbar_back_button -> {
                        finish()
                        return@OnClickListener
                    }
                    R.id.ei_toolbar_section_button -> {
                        findViewById<DrawerLayout>(R.id.impresa_drawer_layout).openDrawer(
                            GravityCompat.START)
                        return@OnClickListener
                    }
                    R.id.ei_toolbar_grid_button -> {
                        // The grid goes on the back stack so Back returns to the section. The
                        // aspect falls back to 0f when no section is set.
                        val paginas = mSeccion?.paginas
                        loadFragment(
                            ImpresaThumbsFragment.getInstance(paginas, mSeccion?.aspect ?: 0f),
                            ImpresaThumbsFragment.TAG,
                            true
                        )
                        // The statistics call carries the section name and its publication date,
                        // converted by Utilities.dateFormatter between the two patterns.
                        Utils.sendInfostats(
                            v.context, "81", "Desarrollomovil_4", null, false,
                            "grcd2=eiseccion:" + mSeccion?.nombre + "&grcd3=’eidate:" +
                            Utilities.dateFormatter(
                                    "yyyyMMdd",
                                    "yyyy-MM-dd hh:mm:ss",
                                    mSeccion?.fechaPublicacion
                                )
                        )
                        return@OnClickListener
                    }
                    R.id.ei_toolbar_detail_button -> {
                        // Resets the pager's static position before creating it at the current
                        // page. The pager is not put on the back stack, and onBackPressed handles
                        // leaving it.
                        ImpresaDetallePagerFragment.setPosition(0)
                        loadFragment(
                            ImpresaDetallePagerFragment.getInstance(mSeccion, mSeccionPage),
                            "ImpresaDetallePager",
                            false
                        )
                        return@OnClickListener
                    }
                    R.id.ei_toolbar_share_button -> {
                        // The progress bar stays visible until the share dialog reports completion
                        // through onComplete.
                        progressBar.visibility = View.VISIBLE
                        val isf = supportFragmentManager.findFragmentByTag(
                            ImpresaSeccionFragment.TAG
                        )
                        if (isf is ImpresaSeccionFragment) {
                            isf.createDialog(object : Share.OnCompleteShare {
                                override fun onComplete() {
                                    progressBar.visibility = View.GONE
                                }
                            })
                        }
                    }
                }
            }
        }
        mOnOffsetChangedListener =
            AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
                val show = verticalOffset == 0
                if (mOnMenuVisibilityListener != null && lastToolbarVisibility != show) {
                    lastToolbarVisibility = show
                    // Notify only when the visibility differs from the last known state
                    mOnMenuVisibilityListener!!.onMenuVisibilityChanged(show)
                }
            }
    }

    /**
     * ViewModelProvider calls the factory only when no ViewModel exists yet, so seccionData
     * matters only on the first creation. Clearing it afterwards drops the static reference.
     */
    private fun initViewModel(){
        val factory = ImpresaActivityViewModel.Factory(seccionData)
        viewModel = ViewModelProvider(this, factory).get(ImpresaActivityViewModel::class.java)
        seccionData = null
    }

    /**
     * Assigned in onCreate, and the share click and its callback depend on it.
     */
    lateinit var progressBar: ProgressBar

    /**
     * text must not be null, because it is force-unwrapped. showCustom centres the snackbar text.
     */
    fun showSnackbar(text: String?, time: Int, showCustom: Boolean) {
        val coordinatorLayout = findViewById<View>(R.id.impresa_coordinator_layout)
        val snackBar = Snackbar.make(coordinatorLayout, text!!, time)
        if (showCustom) {
            val tv = snackBar.view.findViewById<View>(R.id.snackbar_text)
            tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        snackBar.show()
    }

    /**
     * Replaces whatever the single frame holds. The tag serves both for findFragmentByTag lookups
     * and as the back-stack entry name.
     */
    fun loadFragment(f: Fragment?, tag: String?, addToBackstack: Boolean) {
        val fm = supportFragmentManager
        val ft = fm.beginTransaction()
        ft.replace(R.id.impresa_main_frame, f!!, tag)
        if (addToBackstack) ft.addToBackStack(tag)
        ft.commit()
    }

    /**
     * The counterpart of setupMainToolbar: it shows the detail toolbar and hides the main one.
     */
    fun setupDetailToolbar() {
        findViewById<View>(R.id.ei_toolbar_container).visibility = View.VISIBLE
        findViewById<View>(R.id.ei_toolbar).visibility = View.GONE
        findViewById<View>(R.id.ei_detail_toolbar).visibility = View.VISIBLE
    }

    /**
     * Writes the section and page to both the fields and the ViewModel, so a recreated activity
     * gets them back in onCreate, then refreshes the toolbar.
     */
    fun updateSectionPosition(seccion: ImpresaSeccion, position: Int) {
        Log.i(TAG, "updateSectionPosition(position $position)")
        mSeccion = seccion
        viewModel.impresaSeccion = seccion
        mSeccionPage = position
        viewModel.seccionPage = position
        setupMainToolbar(seccion, position)
    }

    fun hideToolbar() {
        findViewById<View>(R.id.ei_toolbar_container).visibility = View.GONE
    }

    /**
     * The ad is shown only while the toolbar is hidden, and hidden while it is shown.
     */
    fun showToolbar(show: Boolean) {
        findViewById<View>(R.id.ei_toolbar_container)
            .visibility = if (show) View.VISIBLE else View.GONE
        val isf = supportFragmentManager.findFragmentById(
            R.id.impresa_main_frame
        )
        if (isf is ImpresaSeccionFragment) {
            isf.showAd(!show)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_impresa)

        // Must come before the reads of viewModel below.
        initViewModel()
        // Must come before the setOnClickListener calls, because oclMenu is null until it runs.
        setupListeners()

        mSeccion = viewModel.impresaSeccion
        mSeccionPage = viewModel.seccionPage

        progressBar = findViewById(R.id.progressBar)
        setSupportActionBar(findViewById(R.id.ei_toolbar_container))
        findViewById<View>(R.id.ei_toolbar_back_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_section_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_grid_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_detail_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_toolbar_share_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_back_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_font_size_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_day_night_button).setOnClickListener(oclMenu)
        findViewById<View>(R.id.ei_detail_toolbar_list_button).setOnClickListener(oclMenu)
        // Grid and share start enabled, and onContentStatusUpdated may dim them later.
        findViewById<View>(R.id.ei_toolbar_grid_button).alpha = 1f
        findViewById<View>(R.id.ei_toolbar_share_button).alpha = 1f
        val ctx: Context = this
        val dataManager: DataBaseManager = Utils.getDataManager(ctx)
        val lastDate = dataManager.getConfig(Config.VAL_EI_FECHA_EDICION)
        // getListCategoriaSeccionEI takes the date as stored (yyyyMMdd) and formats it itself.
        val listaMenu: List<CategoriaSeccion>? = dataManager.getListCategoriaSeccionEI(lastDate, EdicionImpresaFragment.isToday())

        findViewById<TextView>(R.id.impresa_elv_header).text = "EDICIÓN IMPRESA"
        // If the list is null, the drawer is left unfilled and only an error is logged.
        if (listaMenu != null) {
            LeftMenu.swapData(listaMenu, 2, this)
            LeftMenu.changeRecycler(ctx, findViewById(R.id.recyclerMenu))
        } else {
            Log.e(TAG, "Category list for menu is empty!.")
        }

        // Only on the first creation, because after recreation the FragmentManager restores the
        // frame itself.
        if (savedInstanceState == null) {
            loadFragment(
                ImpresaSeccionFragment.getInstance(mSeccion), ImpresaSeccionFragment.TAG, false
            )
        }

        initPDF()
    }

    override fun onDestroy() {
        super.onDestroy()
        LeftMenu.removeListener(listener)
    }

    override fun onStop() {
        super.onStop()
        LeftMenu.removeListener(listener)
    }

    fun initPDF() {
        // The key is assigned before Global.Init, and the settings after default_config override
        // its defaults.
        Global.mKey = getRadaePDFAPIKey(this)
        Global.Init(this)
        Global.g_readerview_bg_color = 0xFF000000.toInt()
        Global.default_config()
        Global.g_view_mode = 0
        Global.g_render_quality = 1
    }

    /**
     * Returns the radaee pdf api key depending on the id group
     */
    private fun getRadaePDFAPIKey(ctx: Context?): String {
        // Picks the key from the idgrupo resource. The "454" group and any unmatched value keep
        // the default key.
        val idgrupo = ctx!!.getString(R.string.idgrupo)
        var apiKey = "RADAEE_KEY_DEFAULT"
        when (idgrupo) {
            "453" -> apiKey = "RADAEE_KEY_453"
            "454" -> {}
            "455" -> {
                apiKey = "RADAEE_KEY_455"
            }
        }
        return apiKey
    }

    override fun onResume() {
        super.onResume()
        if (LeftMenu.currentActivity != ImpresaActivity.javaClass.simpleName) {
            LeftMenu.changeRecycler(this, findViewById(R.id.recyclerMenu))
        }
        // Paired with the removal in onPause so the listener is attached only while the activity
        // is resumed.
        findViewById<AppBarLayout>(R.id.ei_appbar).addOnOffsetChangedListener(mOnOffsetChangedListener)
        // Removed again in onStop and onDestroy.
        LeftMenu.addListener(listener)
    }

    override fun onPause() {
        findViewById<AppBarLayout>(R.id.ei_appbar).removeOnOffsetChangedListener(mOnOffsetChangedListener)
        super.onPause()
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
            .enableFragmentNotifications(TAG)
    }

    /**
     * Acts only when contentId equals the current section's name and the section has pages. Grid
     * and share follow statusOpen, while detail needs both statusOpen and articles on the current
     * page. For example, if statusOpen is true and the page has no articles, grid and share get 1
     * and detail gets 0.33.
     */
    override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) {
        Log.d("AAAA", "${mSeccion?.nombre} ${mSeccion?.nombre}==$contentId ${mSeccion?.paginas.toString()}")
        if (mSeccion?.nombre != null && mSeccion?.nombre == contentId && !Utilities.isNullorEmptyList(mSeccion?.paginas)) {
            var hasArticles = false
            if (mSeccionPage < mSeccion!!.paginas.size) {
                val articulos = mSeccion?.paginas?.get(mSeccionPage)?.articulos
                hasArticles = !Utilities.isNullorEmptyList(articulos)
            }

            val enableAlpha = if (statusOpen) 1F else 0.33F
            findViewById<View>(R.id.ei_toolbar_grid_button).alpha = enableAlpha
            findViewById<View>(R.id.ei_toolbar_detail_button).alpha = if (statusOpen && hasArticles) 1F else  0.33F
            findViewById<View>(R.id.ei_toolbar_share_button).alpha = enableAlpha
        }
    }

    @Deprecated(
        "Deprecated in Java", ReplaceWith(
            "super.onActivityResult(requestCode, resultCode, data)",
            "android.app.Activity"
        )
    )
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwards the result to Share and FBHelper before the default handling.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The detail pager was loaded without a back-stack entry, so Back swaps the section fragment
     * back in instead of popping.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.impresa_main_frame)
        if (fragment is ImpresaDetallePagerFragment) {
            loadFragment(
                ImpresaSeccionFragment.getInstance(mSeccion), ImpresaSeccionFragment.TAG, false
            )
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        const val TAG = "ImpresaActivity"
        /**
         * Static hand-off from open() to initViewModel, which reads it and then clears it.
         */
        private var seccionData: ImpresaSeccion? = null

        private fun setSeccionData(data: ImpresaSeccion) {
            seccionData = data
        }

        @JvmStatic
        fun open(ctx: Context, seccion: ImpresaSeccion) {
            val intent = Intent(ctx, ImpresaActivity::class.java)
            setSeccionData(seccion)
            ImpresaSeccionFragment.setPagePosition(0)
            ctx.startActivity(intent)
        }
    }
}
