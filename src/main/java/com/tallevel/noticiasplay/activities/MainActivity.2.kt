package com.tallevel.noticiasplay.activities

import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import com.github.amlcurran.showcaseview.ShowcaseView
import com.google.android.material.appbar.AppBarLayout
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {

    /**
     * lateinit: any read before it is assigned throws UninitializedPropertyAccessException. It is
     * read in the rlAccount click handler and in the last line of onCreate.
     */
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var toolbar: Toolbar
    private var appbar: AppBarLayout? = null
    private var bottomBar: FrameLayout? = null
    private var secondaryToolbar: Toolbar? = null
    private var secondaryTitle: TextView? = null
    private var ivHome: ImageView? = null
    private var ivEdicionImpresa: ImageView? = null
    private var ivSecciones: ImageView? = null
    private var ivVideos: ImageView? = null
    private var ivParaTi: ImageView? = null
    private var containerButtonsMenu: LinearLayout? = null
    private var showcaseView: ShowcaseView? = null
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    private var mSubTrialDialog: WebviewCierreDialog? = null
    private var systemBarsInsets: Insets? = null

    private var currentModule: Int = 0
    private var menuTextItemsVisible: Boolean = false
    private var orientation = 0
    private var playBillingService: PlayBillingService? = null
    private var fromSplash = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        setContentView(R.layout.activity_main)

        appbar = findViewById(R.id.appbar)
        bottomBar = findViewById(R.id.bottombar_container)

        // The window draws edge to edge, so system bar insets are applied by hand: bottom padding
        // on the bottom bar, a top margin on the toolbar, and top and bottom padding on the right
        // drawer. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.drawer_layout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Kept so later code can read the latest bar sizes; the field stays null until the
            // first inset dispatch.
            systemBarsInsets = systemBars

            bottomBar?.apply {
                setPadding(paddingLeft, paddingTop, paddingRight, systemBars.bottom)
            }

            findViewById<View>(R.id.toolbar).updateLayoutParams<ViewGroup.MarginLayoutParams> {
                topMargin = systemBars.top
            }

            findViewById<View>(R.id.rightDrawer).apply {
                setPadding(
                    paddingLeft,
                    systemBars.top,
                    paddingRight,
                    systemBars.bottom
                )
            }

            // Only applies if the showcase already exists when insets are dispatched; a showcase
            // created later is not padded here.
            showcaseView?.apply {
                setPadding(
                    paddingLeft,
                    systemBars.top,
                    paddingRight,
                    systemBars.bottom
                )
            }

            insets
        }

        requestAlertConfig()
        createDynamicShortcut()
        val res: Resources = applicationContext.resources

        GRDroid.libreriaCompleta(
            this,
            res.getString(R.string.idgrupo),
            "4.0",
            res.getString(R.string.app_name_gr),
            res.getString(R.string.idPlaza),
            res.getString(R.string.grcidcom),
            res.getString(R.string.grcidelem)
        )

        this.initINFOSTATS()
        this.initAssets(res)

        secondaryTitle = findViewById(R.id.secondary_title)
        toolbar = findViewById(R.id.toolbar)
        secondaryToolbar = findViewById(R.id.secondary_toolbar)
        setSupportActionBar(toolbar)

        restoreData(intent.extras, savedInstanceState)
        init()

        setModule(currentModule)

        orientation = resources.configuration.orientation

        val back = findViewById<View>(R.id.back)

        back.setOnClickListener { onBackPressed() }

        // The main portada is loaded only on a fresh start. On recreation, the menu text flag
        // comes from the saved state instead and defaults to true.
        if (savedInstanceState == null) {
            val dm = Utils.getDataManager(applicationContext)

            val idSeccion =
                getIdPortadaPrincipal(1)
            val seccionLite = dm.getSeccionLite(idSeccion)

            // If the section is missing, no fragment is loaded; the user sees a wait message and
            // an error is logged.
            if (seccionLite != null) {
                val frag = PortadaFragment.getInstance(
                    seccionLite.id, seccionLite.feedUrl as String, true
                )

                // The portada fragment's listener is stored in menuListener, so the app bar offset
                // listener below forwards visibility changes to it.
                setOnMenuVisibility(frag.menuListener)
                loadFragment(
                    frag,
                    R.id.main_frame,
                    PortadaFragment.TAG,
                    true,
                    "homePrimary"
                )

                updateViewsForModulo(1, seccionLite)
            } else {
                showSnackBar(
                    getString(R.string.msg_esperar),
                    -1, false
                )
                Log.e(
                    "MainActivity", "loadPortadaPrincipal(): portada not found for ids " +
                            idSeccion + " | 1"
                )
            }
            menuTextItemsVisible = true
        } else {
            menuTextItemsVisible =
                savedInstanceState.getBoolean("MENU_ITEMS_AVAILABLE", true)
        }

        findViewById<View>(R.id.rlAccount).setOnClickListener {

            // The right drawer is closed before the dialog opens. The `!!` on either path throws
            // if the library returns null.
            drawerLayout.closeDrawer(GravityCompat.END)
            val dialog =
                if (CierreApp.hasGrAccount(this@MainActivity)) {
                    Log.i("MainActivity", "Cierre | loadServiciosSubscriptor()")
                    CierreApp.showCierreDialog(
                        this@MainActivity, Cierre.getPathServiciosSubscriptor()!!,
                        false, true, false
                    )
                } else {
                    Log.i("MainActivity", "Cierre | loadServiciosAccesoOpciones()")
                    CierreApp.showCierreDialog(
                        this@MainActivity, Cierre.getPathAccesoOpciones()!!,
                        false, false, false
                    )
                }

            mSubTrialDialog = dialog
        }

        findViewById<View>(R.id.btnUtilerias).setOnClickListener(this)
        findViewById<View>(R.id.btnSearchFromSection).setOnClickListener(this)

        val urlIconAvisos = Utils.getDataManager(this).getConfig(
            Config.URL_AVISOS_ICON
        )
        val urlIconPlaylist = Utils.getDataManager(this).getConfig(
            Config.URL_PLAYLIST_ICON
        )
        // The avisos and playlist buttons are wired and shown only when their icon URL config is
        // non-empty; otherwise they keep their layout visibility.
        if (!urlIconAvisos.isNullOrEmpty()) {
            findViewById<View>(R.id.btnAvisos).setOnClickListener(this)
            findViewById<View>(R.id.llAvisos).visibility = View.VISIBLE
        }
        if (!urlIconPlaylist.isNullOrEmpty()) {
            findViewById<View>(R.id.btnPlaylist).setOnClickListener(this)
            findViewById<View>(R.id.llPlaylist).visibility = View.VISIBLE
        }

        appbar?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // Starts as true, so the first notification is sent only when the app bar first moves
            // away from fully expanded (offset 0).
            var lastVisibility = true
            override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                val isVisible = verticalOffset == 0
                if (isVisible) {
                    val codeColorsNow1 = arrayListOf(
                        0,
                        resources.getDimensionPixelSize(R.dimen.actionbar_size)
                    )
                } else {
                    val codeColorsNow2 = arrayListOf(
                        resources.getDimensionPixelSize(R.dimen.actionbar_size),
                        0
                    )
                }

                val containerButtonsMenu =
                    findViewById<LinearLayout>(R.id.containerButtonsMenu).layoutParams

                // Notify the listener only when the menu visibility actually changes
                if (menuListener != null && lastVisibility != isVisible) {
                    lastVisibility = isVisible
                    menuListener?.onMenuVisibilityChanged(isVisible)
                }
            }
        })

        back.visibility = View.GONE
        secondaryTitle?.text = ""

        inicializaSensores()

        // The tutorial shows only once, because the preference is cleared right after it is
        // displayed.
        if (Prefs.getTutorial(applicationContext)) {
            showTutorial(0)
            Prefs.setTutorial(applicationContext, false)
        }

        val urlCompra = Utils.getDataManager(applicationContext)
            .getConfig(Config.URL_REGISTRO_COMPRA)

        playBillingService = PlayBillingService(
            applicationContext,
            urlCompra,
            getString(R.string.idgrupo),
            "4.0",
            getString(R.string.idPlaza),
            GRID.getStoredGRID(applicationContext),
            applicationContext.packageName
        )

        // The purchase check waits 1.5 s without blocking the main thread, then runs on the main
        // dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            delay(1500)
            checkForPurchases(
                applicationContext,
                Utils.getDataManager(applicationContext)
            )
        }

        val textFab =
            Utils.getDataManager(this).getConfig(Config.VAL_FAB_TEXT)

        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            // Defaults to false when the extra is absent.
            fromSplash = bundle.getBoolean("keySplash")
            bundle.remove("keySplash")
        }

        SwGHelper.savePurchaseAsyncPlayBilling(applicationContext, null, null)

        // In portrait, each menu button stacks its icon above its text; in landscape, they sit
        // side by side.
        val horizontalMenu = Screen.isLandscape(this).not()

        // Icon size in pixels is 20 dp in landscape and 30 dp in portrait, rounded. For example,
        // at density 2.0 that gives 40 px or 60 px.
        val size = if (Screen.isLandscape(this)) {
            Math.round(resources.displayMetrics.density * 20)
        } else {
            Math.round(resources.displayMetrics.density * 30)
        }

        findViewById<LinearLayout>(R.id.btnHome).orientation =
            if (horizontalMenu) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        findViewById<LinearLayout>(R.id.btnEdicionImpresa).orientation =
            if (horizontalMenu) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        findViewById<LinearLayout>(R.id.btnSecciones).orientation =
            if (horizontalMenu) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        findViewById<LinearLayout>(R.id.btnVideos).orientation =
            if (horizontalMenu) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        findViewById<LinearLayout>(R.id.btnMisTemas).orientation =
            if (horizontalMenu) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL

        // In landscape, the menu row is 36 dp high (108 px at density 3.0); in portrait, it
        // matches the action bar height.
        findViewById<LinearLayout>(R.id.containerButtonsMenu).layoutParams.height = if (Screen.isLandscape(this)) Math.round(resources.displayMetrics.density * 36) else {
            resources.getDimensionPixelSize(R.dimen.actionbar_size)
        }

        findViewById<ImageView>(R.id.ivHome).layoutParams.height = size
        findViewById<ImageView>(R.id.ivHome).layoutParams.width = size

        findViewById<ImageView>(R.id.ivEdicionImpresa).layoutParams.height = size
        findViewById<ImageView>(R.id.ivEdicionImpresa).layoutParams.width = size

        findViewById<ImageView>(R.id.ivSecciones).layoutParams.height = size
        findViewById<ImageView>(R.id.ivSecciones).layoutParams.width = size

        findViewById<ImageView>(R.id.ivVideos).layoutParams.height = size
        findViewById<ImageView>(R.id.ivVideos).layoutParams.width = size

        findViewById<ImageView>(R.id.ivParaTi).layoutParams.height = size
        findViewById<ImageView>(R.id.ivParaTi).layoutParams.width = size

        // The start drawer cannot be opened by a swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)
    }

}
