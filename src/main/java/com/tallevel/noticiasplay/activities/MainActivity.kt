/*
 * Hosts the app's main screen: a bottom bar of modules (1 Tiempo Real, 2 Edición Impresa, 3 Play,
 * 4 Para ti), a sections menu loaded as a fragment into main_frame, a right drawer of utilities,
 * and the fragment container itself. Navigation works through back stack entries named homePrimary
 * to homeQuaternary: setMainView pops back to a base level and then pushes the new fragment under
 * its level name, and onBackPressed pops to the nearest lower level it finds. currentModule,
 * lastModule and sectionsOpen drive which bottom icons are tinted, what the labels say and which
 * categories the left menu lists. onResume routes deep links, push notification extras and
 * shortcut extras, and delayed coroutines check and acknowledge store purchases after the billing
 * service has had time to connect. A static instance is assigned on construction so that other
 * screens can call openSection, openContent and the portada loaders through getInstance.
 */
package com.tallevel.noticiasplay.activities

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.net.UrlQuerySanitizer
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.util.Xml
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.Insets
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import coil.Coil
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.android.billingclient.api.Purchase
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.customwebview.WebviewDialog
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.infostats.InfoStatsVariables
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.fragments.FototiendaFragment
import com.tallevel.noticiasplay.fragments.MenuFragment
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.fragments.PortadaOpinionFragment
import com.tallevel.noticiasplay.fragments.PortadaPagerFragment
import com.tallevel.noticiasplay.fragments.SearchFragment
import com.tallevel.noticiasplay.interfaces.Reloadable
import com.tallevel.noticiasplay.interfaces.ShakeDetector
import com.tallevel.noticiasplay.loMasVisto.ui.LoMasVistoActivity2
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.objects.ArticuloParcial
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.objects.RedSocial
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.parser.AlertasConfigContentHandler
import com.tallevel.noticiasplay.playlists.PlaylistActivity
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import com.tallevel.noticiasplay.preferences.GPreferences
import com.tallevel.noticiasplay.services.NewsBroadcastReceiver
import com.tallevel.noticiasplay.sharedauto.media.MusicService
import com.tallevel.noticiasplay.sondeos.ui.dialogs.SondeosDialogo
import com.tallevel.noticiasplay.splash.SplashActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Config.SHOW_USERLEVEL
import com.tallevel.noticiasplay.utilities.Config.URL_BLOQUEO_INAPP
import com.tallevel.noticiasplay.utilities.Config.URL_REGISTRO_COMPRA
import com.tallevel.noticiasplay.utilities.Config.VAL_INAPPCHECK_TIMESTAMP
import com.tallevel.noticiasplay.utilities.Config.VAL_TICKET
import com.tallevel.noticiasplay.utilities.Config.VAL_TIME_INAPP_CHECK
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import java.net.URLEncoder
import java.util.Locale
import java.util.Timer
import kotlin.jvm.JvmStatic
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Receives clicks from the bottom bar containers, the drawer buttons and the text-mode switch,
 * because init and onCreate register this activity as their OnClickListener. Items tapped in the
 * right drawer grid arrive through onRightMenuAdapterItemClick.
 */
class MainActivity : ParentActivity(),
    View.OnClickListener, RightMenuAdapter.RightMenuListener {
    private lateinit var toolbar: Toolbar
    /**
     * Set to true while the tutorial overlay is showing and cleared by dismissTutorial. While it
     * is true, onClick returns at once, so the bottom bar cannot change modules under the overlay.
     */
    private var disableClicks = false
    /**
     * Found in onCreate; its offset listener reports whether the toolbar is fully expanded.
     */
    private var appbar: AppBarLayout? = null
    /**
     * Receives the bottom system-bar inset as its bottom padding in the insets listener, so the
     * module buttons stay above the navigation bar.
     */
    private var bottomBar: FrameLayout? = null
    /**
     * Row of module buttons; showMenuModules shows or hides it, and goHome and
     * loadPortadaPrincipal always show it again.
     */
    private lateinit var containerButtonsMenu: LinearLayout
    // Menu lateral izq
    private lateinit var ivHome: ImageView
    private lateinit var ivEdicionImpresa: ImageView
    private lateinit var ivVideos: ImageView
    private lateinit var ivSecciones: ImageView
    private lateinit var ivParaTi: ImageView
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var rvRightMenu: RecyclerView
    /**
     * Fixed to R.id.ivHome. It is written to the saved state, but nothing here ever changes it.
     */
    private val lastIvSelected = R.id.ivHome
    /**
     * Filled by initAssets and 0 until then; updateMenuText uses colorAccent for the active label
     * and colorWhite for the rest.
     */
    private var colorAccent = 0
    private var colorWhite = 0
    private var colorVideo = 0
    /**
     * Each On/Off pair holds two copies of the same icon: the On copy is tinted in initAssets, the
     * Off copy is left plain, and updateMenuImages picks one per button.
     */
    private var impresaOn: Drawable? = null
    private var impresaOff: Drawable? = null
    private var buscadorOn: Drawable? = null
    private var buscadorOff: Drawable? = null
    private var videoOff: Drawable? = null
    private var videoOn: Drawable? = null
    private var sectionsOff: Drawable? = null
    private var sectionsOn: Drawable? = null
    private var paraTiOn: Drawable? = null
    private var paraTiOff: Drawable? = null
    private var launcherOff: Drawable? = null
    /**
     * Previous value of currentModule, written only by its setter. onBackPressed copies it back
     * into currentModule, which makes a back press return to the module used before.
     */
    var lastModule = 1

    // Setting the module keeps the previous one in lastModule
    var currentModule = 1
        set(value) {
            // Runs on every assignment, even when the value does not change. For example, the EI
            // shortcut path assigns 2 and then setModule assigns 2 again, so lastModule also ends
            // up as 2.
            lastModule = field
            field = value
        }
    /**
     * Id of the section being shown. openContent passes it as the "idSeccion" extra, and the
     * search button uses it to decide which search screen to open.
     */
    private var currentPortada = 0
    var lstCateg: List<CategoriaSeccion>? = null
    /**
     * Tinted copy of the Tiempo Real icon; updateMenuImages shows it on the home button while
     * module 1 is active and the sections menu is closed.
     */
    private var icHeader: Drawable? = null
    /**
     * The manager is always fetched by inicializaSensores; the accelerometer and detector are
     * created only when the audio-shake preference is on.
     */
    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var mShakeDetector: ShakeDetector? = null
    /**
     * Created empty by requestAlertConfig and filled by its XML content handler once the download
     * finishes; enableAlerts does nothing while it is null.
     */
    private var alertConfig: AlertasConfig? = null
    /**
     * Last snackbar built by showSnackBar, kept so that dismissSnackbar can close it.
     */
    private var snackbar: Snackbar? = null
    /**
     * Registered in onStart and unregistered and cleared in onStop, so news-update broadcasts only
     * arrive while the activity is visible.
     */
    private var newsBroadcastReceiver: NewsBroadcastReceiver? = null
    /**
     * Current tutorial overlay, kept so the insets listener can pad it when the system bars
     * change.
     */
    private var showcaseView: ShowcaseView? = null
    /**
     * -1 means no tutorial is running. The value is saved in onSaveInstanceState, and restoreData
     * reopens the tutorial at this step after recreation; dismissTutorial sets it back to -1.
     */
    var indexTutorial = -1
        internal set

    // Reading the flag resets it
    private var popInclusive = false
        get() {
            // Each read returns the stored value and resets it to false, so a true set beforehand
            // makes only the next popBackstack(name) call pop inclusively.
            val r = field
            field = false
            return r
        }
    /**
     * Saved and restored with the instance state; set to true on a fresh start.
     */
    private var menuTextItemsVisible = false
    private var secondaryToolbar: Toolbar? = null
    private lateinit var secondaryTitle: TextView
    /**
     * Set in onCreate from the "keySplash" extra. onResume skips the elapsed-time reload check
     * when it is true and then clears it, so only the first resume after the splash screen is
     * affected.
     */
    private var fromSplash = false
    /**
     * Name of the back stack level most recently pushed, or of the top entry after the back stack
     * changes. onBackPressed picks its pop strategy from it, and btnHome is ignored while it
     * equals "homePrimary".
     */
    private var lastLevelOnBackstack: String = ""
    /**
     * True while the sections MenuFragment is shown. It switches all module icons to their off
     * state, blanks the sections label, and makes the next back press close the menu.
     */
    private var sectionsOpen = false
    /**
     * Account dialog opened from the right drawer; onCredentialsUpdated dismisses it after a login
     * or logout.
     */
    private var mSubTrialDialog: WebviewCierreDialog? = null
    /**
     * Built in onCreate and replaced by checkForPurchases; acknowledgePurchaseIfNeeded uses
     * whichever instance is stored when it runs.
     */
    private var playBillingService: PlayBillingService? = null
    /**
     * When true, every configuration change that reaches onConfigurationChanged recreates the
     * activity.
     */
    var shouldRecreate = true
    var orientation = 0
    /**
     * Last system-bar insets seen by the insets listener. showTutorial applies them to an overlay
     * that is created after the listener has already run.
     */
    private var systemBarsInsets: Insets? = null
    /**
     * Menu-visibility listener of the current PortadaFragment; the app bar offset listener calls
     * it when the toolbar becomes fully shown or hidden.
     */
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    private var menuListenerBck: ActionBar.OnMenuVisibilityListener? = null

    /**
     * Measured height of the toolbar view; 0 if the view is missing or has not been laid out yet.
     */
    val headerHeight: Int
        get() {
            val frame = findViewById<View>(R.id.toolbar)
            return frame?.height ?: 0
        }

    /**
     * Only configuration changes the activity declares it handles itself reach this method. The
     * new orientation is stored, and recreate then rebuilds the whole screen through onCreate.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged: newConfig: $newConfig")
        if (shouldRecreate) {
            orientation = newConfig.orientation
            recreate()
        }
    }

    /**
     * Click handler for the social buttons; buildRedesSociales stores each button's RedSocial in
     * its tag. inApp == 1 opens the url in the in-app web view. Otherwise packageApp is launched
     * as an ACTION_VIEW uri, pinned to andpkg when one is given, and the plain url is the fallback
     * when that fails or when no packageApp is set.
     */
    private val oclRedesSociales = View.OnClickListener { view ->
        val redSocial = view.tag as RedSocial
        if (redSocial.inApp == 1) {
            WebviewActivity.openWeb(redSocial.url!!, this, redSocial.nombre, true)
        } else {
            val externUrl = redSocial.url
            val urlPackage = redSocial.packageApp
            if (!Utilities.isNullorEmpty(urlPackage)) {
                try {

                    // Pinning the intent to andpkg makes startActivity throw
                    // ActivityNotFoundException when that app is not installed, which sends
                    // control to the browser fallback below.
                    if (!Utilities.isNullorEmpty(redSocial.andpkg)) {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlPackage))
                                .setPackage(redSocial.andpkg)
                        )
                    } else {
                        startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse(urlPackage))
                        )
                    }
                } catch (e: ActivityNotFoundException) {
                    Log.e(
                        TAG, "Aplicación no instalada, abre url de red social" + redSocial.nombre
                    )
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(externUrl)))
                }
            } else {
                Log.e(TAG, "Aplicación no instalada, abre url de red social: " + redSocial.nombre)
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(externUrl)))
            }
        }
    }

    /**
     * Only logs a failed download. On success the parsed values have already been written into
     * alertConfig by AlertasConfigContentHandler, so nothing more is needed here.
     */
    private val alertConfigListener: DownloadListener = object : DownloadListener {
        override fun onXMLReady(success: Boolean) {
            if (!success) Log.f(
                TAG, "onError: Error: alert config download failed"
            )
        }

        override fun onImagesReady() {
        }
    }

    /**
     * Assigned during construction, before onCreate, so getInstance returns the most recently
     * constructed MainActivity, including the new instance created by recreate.
     */
    init {
        instance = this
    }

    /**
     * Added in onResume and removed in onPause, so it only tracks back stack changes while the
     * activity is resumed. It reads the name of the top entry into lastLevelOnBackstack and, when
     * the user is back at homePrimary, resets the screen to the Tiempo Real module.
     */
    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val backCount = supportFragmentManager
            .backStackEntryCount

        if (backCount > 0) {
            val e = supportFragmentManager
                .getBackStackEntryAt(backCount - 1)
            val level = e.name
            // An unnamed entry is recorded as "", which sends the next back press to the plain
            // popBackStack branch of onBackPressed.
            lastLevelOnBackstack = if (level == null) "" else level
            if (level != null) {
                when (level) {
                    LEVEL_HOME_PRIMARY -> {
                        // Returning to the primary level always switches to module 1, whatever
                        // module was active before. Because setModule has just set currentModule
                        // to MODULE_TR, the two avisos views below become visible.
                        currentPortada = getIdPortadaPrincipal(MODULE_TR)
                        setModule(MODULE_TR)
                        findViewById<ImageView>(R.id.btnAvisos)?.setVisibility(
                            if (MODULE_TR == currentModule) View.VISIBLE else View.GONE
                        )
                        findViewById<TextView>(R.id.tvAvisos)?.setVisibility(
                            if (MODULE_TR == currentModule) View.VISIBLE else View.GONE
                        )
                        findViewById<TextView>(R.id.tvSearchFromSection).text =
                            getString(R.string.buscador)
                    }

                    // Intermediate levels only update lastLevelOnBackstack; they change no views.
                    LEVEL_HOME_SECONDARY, LEVEL_HOME_TERTIARY -> {}
                }
            }
        }
    }

    /**
     * The order matters: assets must be loaded before init and setModule tint the menu, and the
     * toolbar and secondaryTitle must be bound before restoreData, which can write the title and
     * start the tutorial.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content draws behind transparent system bars, which is why the insets listener below has
        // to pad the bars and the drawer by hand.
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT))
        setContentView(R.layout.activity_main)

        appbar = findViewById(R.id.appbar)
        bottomBar = findViewById(R.id.bottombar_container)

        // Applies the system-bar insets by hand: bottom padding on the bottom bar, a top margin on
        // the toolbar, top and bottom padding on the right drawer and on any tutorial overlay. The
        // insets are returned unchanged, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.drawer_layout)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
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

        // Starts the asynchronous alert-configuration download; enableAlerts can only act after it
        // completes.
        requestAlertConfig()
        // Publishes the launcher shortcuts only when none exist yet.
        createDynamicShortcut()
        val res: Resources = applicationContext.resources

        // Initialises the shared library with the group, app name, plaza and element ids from
        // resources; the same "4.0" string is later passed to PlayBillingService.
        GRDroid.libreriaCompleta(
            this,
            res.getString(R.string.idgrupo),
            "4.0",
            res.getString(R.string.app_name_gr),
            res.getString(R.string.idPlaza),
            res.getString(R.string.grcidcom),
            res.getString(R.string.grcidelem)
        )

        // The stats URL and the tinted drawables and colors must exist before init and setModule,
        // which call updateMenuImages and updateMenuText.
        this.initINFOSTATS()
        this.initAssets(res)

        // Bound before restoreData, which writes the restored title into it.
        secondaryTitle = findViewById(R.id.secondary_title)
        toolbar = findViewById(R.id.toolbar)
        secondaryToolbar = findViewById(R.id.secondary_toolbar)
        // The toolbar must be assigned before restoreData, because a restored tutorial calls
        // hideToolbarOnScroll, which reads its layout params.
        setSupportActionBar(toolbar)

        // Sets currentModule, currentPortada, sectionsOpen and the other restored fields. init and
        // setModule below depend on these values.
        restoreData(intent.extras, savedInstanceState)
        init()

        // Refreshes the icons, the labels and the left menu categories for the restored module, or
        // for module 1 on a fresh start.
        setModule(currentModule)

        orientation = resources.configuration.orientation

        val back = findViewById<View>(R.id.back)

        back.setOnClickListener { onBackPressed() }

        // Only a fresh start loads the main Tiempo Real portada as the "homePrimary" entry. After
        // recreation the FragmentManager restores the existing fragments itself.
        if (savedInstanceState == null) {
            val dm = Utils.getDataManager(applicationContext)

            // Uses the configured main portada id of module 1, or the first section id of that
            // module when none is configured.
            val idSeccion =
                getIdPortadaPrincipal(1)
            val seccionLite = dm.getSeccionLite(idSeccion)

            if (seccionLite != null) {
                val frag = PortadaFragment.getInstance(
                    seccionLite.id, seccionLite.feedUrl as String, true
                )

                // Links the app bar visibility callbacks to the new fragment before it is added.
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
                // -1 is Snackbar.LENGTH_SHORT. Without the section there is nothing to show, so
                // the user is asked to wait, typically while data is still loading.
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
            // On recreation, a missing key defaults to true here; this overrides the value
            // restoreData read with a false default.
            menuTextItemsVisible =
                savedInstanceState.getBoolean("MENU_ITEMS_AVAILABLE", true)
        }

        // The account row closes the right drawer, then opens the subscriber services dialog when
        // the user has an account, or the access options dialog otherwise. The dialog is stored so
        // that onCredentialsUpdated can close it.
        findViewById<View>(R.id.rlAccount).setOnClickListener {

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

        // The avisos and playlist buttons are wired and shown only when their icon URL is
        // configured; otherwise their containers keep the visibility set in the layout.
        val urlIconAvisos = Utils.getDataManager(this).getConfig(
            Config.URL_AVISOS_ICON
        )
        val urlIconPlaylist = Utils.getDataManager(this).getConfig(
            Config.URL_PLAYLIST_ICON
        )
        if (!urlIconAvisos.isNullOrEmpty()) {
            findViewById<View>(R.id.btnAvisos).setOnClickListener(this)
            findViewById<View>(R.id.llAvisos).visibility = View.VISIBLE
        }
        if (!urlIconPlaylist.isNullOrEmpty()) {
            findViewById<View>(R.id.btnPlaylist).setOnClickListener(this)
            findViewById<View>(R.id.llPlaylist).visibility = View.VISIBLE
        }

        // verticalOffset is 0 only when the app bar is fully expanded, so any scroll offset counts
        // as the menu being hidden.
        appbar?.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
            // State of this listener object, not of menuListener. It starts at true, so the first
            // call after a fragment switch only happens on the next real change between expanded
            // and collapsed.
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

        // The back arrow starts hidden; loadPortadas shows it when a secondary portada is opened.
        back.visibility = View.GONE
        secondaryTitle?.text = ""

        // Only creates the detector; registration happens in onResume, so that onPause can release
        // the sensor.
        inicializaSensores()

        // First-run tutorial; the preference is cleared right away so that the tutorial is shown
        // once.
        if (Prefs.getTutorial(applicationContext)) {
            showTutorial(0)
            Prefs.setTutorial(applicationContext, false)
        }

        // This first billing instance starts connecting now; checkForPurchases replaces it with a
        // new instance once its 1500 ms delay has passed.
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

        // Runs on the main thread after a 1500 ms wait, so the purchase check does not compete
        // with the first layout.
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
        // fromSplash decides whether onResume checks the elapsed-time reload.
        if (bundle != null) {
            fromSplash = bundle.getBoolean("keySplash")
            bundle.remove("keySplash")
        }

        SwGHelper.savePurchaseAsyncPlayBilling(applicationContext, null, null)

        // Landscape places each icon beside its label, at 20 dp; portrait stacks the label under
        // the icon, at 30 dp. For example, at a density of 2.625, portrait gives Math.round(78.75)
        // = 79 px and landscape gives Math.round(52.5) = 53 px.
        val horizontalMenu = Screen.isLandscape(this).not()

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

        // The button row is 36 dp tall in landscape and the action bar height in portrait.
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

        // The left drawer stays locked closed; sections open as MenuFragment inside main_frame
        // instead.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START)
    }

    /**
     * Handles one-time launch data before anything else: a deep link in intent.data wins over push
     * or shortcut extras. After that it stamps the last-open time, applies the shake preference,
     * checks whether app data must be reloaded, reattaches the back stack listener, and only then
     * calls super.onResume.
     */
    override fun onResume() {

        // Any resume stops the playlist playback service.
        stopService(Intent(this, PlaylistPlaybackService::class.java))

        // Despite its name, this flag marks a deep link (intent data), not a push notification.
        var fromPN = false
        val extras = intent.extras
        val data = intent.data
        // The data is cleared after it is read, so a later resume of the same intent does not open
        // the article again.
        data?.let {
            Log.i(TAG, "Article from deep link")
            fromPN = true
            intent.data = null
        }

        try {
            // Push notification extras are only looked at when no deep link was found.
            if (extras != null && !fromPN) {
                if (extras.getBoolean("intentPn")) {

                    CierreApp.validarAccesoAsync(applicationContext, false)

                    val saveArt = extras.getBoolean("saveArt")
                    val action = extras.getInt("action")
                    val typeArt = extras.getInt("typeArt")
                    val sondeo = extras.getInt("sondeo")
                    // A missing or non-numeric section id becomes 0.
                    val idSec = Utilities.coarseInt(extras.getString("idSec"), 0)
                    val sIdArt = extras.getString("idArtlaunchPlaybackService")
                    val text = extras.getString("notifText")
                    val externalUrl = extras.getString("notifExternalUrl")
                    val idSondeo = extras.getString("idSondeo")
                    val audio: Audio? = extras.getParcelable("audio")
                    // Routing priority: the settings action opens PushActivity; otherwise an
                    // external URL opens in the web view, then an audio item starts playback when
                    // online, then an article is opened when sondeo != 0 or idSondeo is null or
                    // "0", and only what is left opens the polls dialog. For example, sondeo 0
                    // with idSondeo "12" calls openSondeos("12").
                    if (action == ACTION_PN_SETTINGS) {
                        PushActivity.open(this, "Alertas")
                    } else {
                        if (!Utilities.isNullorEmpty(externalUrl)) {
                            WebviewActivity.openWeb(externalUrl!!,
                                    this,
                                    "",
                                    true)
                        } else if (audio != null) {
                            // Offline audio requests only show the no-connection snackbar; nothing
                            // is queued.
                            if (Connectivity.isOnline(this.applicationContext)) {
                                //Enviar info de stats acerca del boton usado, en este caso es de la notificacion.
                                Utils.sendInfostats(this, "47", "DesarrolloMovil_407", null)
                                val intent = PlaybackService.getIntent(this, audio, true)
                                startService(intent)
                            } else {
                                showSnackBar(resources.getString(R.string.description_no_conexion), Toast.LENGTH_SHORT, true)
                            }
                        } else if (sondeo != 0 || idSondeo == null || idSondeo == "0") {
                            val iex = ArticuloParcial()
                            iex.save = saveArt
                            // A missing article id makes the String cast throw; the outer catch
                            // logs the exception and skips the rest of the routing.
                            iex.urlArticulo = Utils.buildArticleUrl(this,
                                    typeArt,
                                    sIdArt as String,
                                    "")
                            Utils.open(this,
                                    iex,
                                    null,
                                    idSec)
                        } else {
                            openSondeos(idSondeo)
                        }
                    }

                    // The push marker is removed from the intent itself, so the next resume does
                    // not route the same notification again.
                    intent.putExtra(KEY_OPEN_MODULE, false)
                    intent.removeExtra("intentPn")
                } else if (extras.getInt(KEY_OPEN_EI_SHORTCUT) == 1) {
                    Log.e(TAG, "Carga EI from shortcut!")
                    // Assigning currentModule directly turns the updateModule call into a no-op.
                    // setModule then assigns 2 again, which also sets lastModule to 2, and
                    // refreshes the menu for the print edition.
                    currentModule = INDEX_MODULE_EI
                    updateModule(INDEX_MODULE_EI)
                    setModule(INDEX_MODULE_EI)
                    openEdicionImpresa(false, null)
                    intent.removeExtra(KEY_OPEN_EI_SHORTCUT)
                }

            } else if (fromPN) {
                // Deep link routing: blocked URLs go to another app, the app's own scheme is read
                // for an id or url parameter, and any other link becomes the path plus query of an
                // article URL.
                try {
                    val dm = Utils.getDataManager(this)
                    val listaURLs = dm.getConfig(Config.URLS_CON_DESC)
                    // The comma-separated config value with empty pieces dropped: "a,,b" gives
                    // ["a", "b"], and an empty config gives no entries, so nothing is blocked.
                    val urlsConDesc = listaURLs.split(",").filter { it.isNotEmpty() }.toTypedArray()
                    // Matching is by substring, so a pattern blocks every link that contains it.
                    if (!urlBanned(data.toString(), urlsConDesc)) {
                        CierreApp.validarAccesoAsync(applicationContext, false)
                        val iex = ArticuloParcial()
                        val scheme = resources.getString(R.string.plazadesc)
                        if (data.toString().startsWith("$scheme://")) {
                            Log.i(TAG, "uriDeepLink scheme plaza:// -> " + data)
                            val id: String?
                            if (!data.toString().contains("url")) {
                                id = Utilities.getQueryString(data.toString(), "id")
                                Log.i(TAG, "uriDeepLink scheme plaza:// -> id: $id")
                                if (!Utilities.isNullorEmpty(id)) {
                                    iex.urlArticulo = Utils.buildArticleUrl(this,
                                            Utils.DEEPLINK_APPNAME,
                                            "",
                                            URLEncoder.encode(id!!, Charsets.UTF_8.name()))
                                } else {
                                    Log.e(TAG, "No contiene url ni tampoco contiene id " + data)
                                }
                            } else { // URL
                                // A missing url parameter makes id!! throw, and the catch below
                                // logs it.
                                id = Utilities.getParamsFromQueryString(data.toString(), "url")
                                Log.i(TAG, "Url Deeplink: $id")
                                iex.urlArticulo = Utils.buildArticleUrl(this, Utils.DEEPLINK, "", URLEncoder.encode(id!!, Charsets.UTF_8.name()))
                            }
                        } else {
                            Log.i(TAG, "uriDeepLink: " + data)
                            val path = data?.path
                            val query = data?.query
                            var id = path + if (query == null) "" else "?$query"
                            Log.i(TAG, "Url Deeplink: $id")
                            id = URLEncoder.encode(id, Charsets.UTF_8.name())
                            iex.urlArticulo = Utils.buildArticleUrl(this, Utils.DEEPLINK, "", id)
                        }
                        // Deep-linked articles are opened with section id 0.
                        Utils.open(this, iex, null, 0)
                    } else {
                        Log.i(TAG, "forwardToBrowser() url: " + data)
                        // Offers the link to the other apps that can open it, leaving this app
                        // out.
                        forwardToBrowser(Intent(Intent.ACTION_VIEW, data))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Exception message: " + e.message)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception message: " + e.message)
        }

        //Guardar datos actuales
        val dm = Utils.getDataManager(this)
        // Stores the current time as the last-open timestamp on each resume.
        val lastOpen = dm.getConfig(Config.VAL_LAST_OPEN)
        val lastActivity = if (Utilities.isNumeric(lastOpen)) lastOpen.toLong() else System.currentTimeMillis()
        // Saved as a decimal string of milliseconds, which isNumeric accepts on the next read.
        dm.saveConfig(Config.VAL_LAST_OPEN, System.currentTimeMillis().toString() + "", true)

        // Follows the preference on each resume; onPause unregisters the detector in any case.
        if (Prefs.getAudioShake(applicationContext)) {
            registerShakeDetector()
        } else {
            unregisterShakeDetector()
        }

        //Checa si se debe de recargar data
        if (!fromSplash) {
            // A missing or non-numeric init timestamp becomes 0, so the elapsed time is always
            // larger than the interval and data is reloaded.
            val tstamp = dm.getConfig(Config.TSTAMP_INIT)
            val tstampLastInit = if (Utilities.isNumeric(tstamp)) tstamp.toLong() else 0L

            val vtr = dm.getConfig(Config.VAL_TIME_RESTART)
            // The configured interval is in minutes and converted to milliseconds; for example,
            // "30" gives 1,800,000 ms. Without a value the default is 4 hours, 14,400,000 ms.
            var intervaloParaRestart: Long = if (Utilities.isNumeric(vtr)) vtr.toLong() * 60000 else 60000 * 60 * 4

            // Measured from the stored init timestamp, not from the last time the activity was
            // opened.
            if (System.currentTimeMillis() - tstampLastInit > intervaloParaRestart) {
                SplashActivity.reloadAppData(this)
            }
        } else {
            // Coming straight from the splash screen, the data was just loaded, so only access
            // validation runs.
            CierreApp.validarAccesoAsync(this, false)
        }
        // Cleared so that later resumes run the reload check.
        fromSplash = false
        // Relinks the app bar callbacks to the portada currently shown, for example after
        // recreation.
        val currentFrag = supportFragmentManager.findFragmentById(R.id.main_frame)
        if (currentFrag is PortadaFragment) {
            setOnMenuVisibility(currentFrag.menuListener)
        }
        // Paired with the removal in onPause; adding it on each resume keeps only one
        // registration.
        supportFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener)

        //Tras una breve espera, reconoce la compra en la tienda si hace falta.
        CoroutineScope(Dispatchers.Main).launch {
            // 2500 ms is later than the 1500 ms purchase check started in onCreate, so a first
            // launch acknowledges with the billing instance created there.
            delay(2500)
            acknowledgePurchaseIfNeeded(applicationContext)
        }
        // super.onResume is called after the intent has been consumed.
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the account row each time the activity becomes visible, since credentials may
        // change elsewhere.
        updateMenu(this)

        // A news-updated broadcast reloads the fragment in main_frame through
        // onDownloadNewsFinish.
        newsBroadcastReceiver = NewsBroadcastReceiver {
            onDownloadNewsFinish()
        }
        val intentFilter = IntentFilter("com.tallevel.noticiasplay.services.NEWS_UPDATED")
        // On API 33 and above, the receiver is registered as not exported, so other apps cannot
        // send it this action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(newsBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(newsBroadcastReceiver, intentFilter)
        }
    }

    override fun onStop() {
        // Pairs with the registration in onStart.
        unregisterReceiver(newsBroadcastReceiver)
        newsBroadcastReceiver = null
        super.onStop()
    }

    override fun onPause() {
        // Stops the accelerometer and back stack tracking while the activity is not in the
        // foreground.
        unregisterShakeDetector()
        supportFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The keys hold the same strings that restoreData reads as literals ("currModule",
     * "currPortada", "lastlevel" and so on), so they must stay in sync.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRMODULE, currentModule)
        outState.putInt(CURRENT_PORTADA, currentPortada)
        outState.putInt(IMAGEVIEW_SELECTED, lastIvSelected)
        outState.putBoolean(MENU_ITEMS_AVAILABLE, menuTextItemsVisible)
        outState.putString(SECONDARY_TITLE, secondaryTitle.text.toString())
        outState.putInt(TUTORIAL_CURRENT_POS, indexTutorial)
        outState.putBoolean(OPEN_SECTIONS, sectionsOpen)
        outState.putString(LAST_LEVEL, lastLevelOnBackstack)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow takes the same level-aware path as the system back button.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onClick(v: View) {
        val now = System.currentTimeMillis()
        // Clicks are dropped while the tutorial is showing.
        if (disableClicks) {
            return
        }
        when (v.id) {
            // "Mis temas" switches to the Para ti module and opens the sections menu only if it is
            // not already open, so a second tap does not close it.
            R.id.btnMisTemas -> {
                updateViewsForModulo(INDEX_MODULE_MYTEASER)
                if (!sectionsOpen) {
                    openLeftMenu(v.id)
                }
            }

            // openLeftMenu toggles: it loads MenuFragment or, when MenuFragment is already
            // present, goes back.
            R.id.btnSecciones -> {
                openLeftMenu(v.id)
            }

            // Ignored while the last recorded level is homePrimary, where the main portada is
            // already on top.
            R.id.btnHome -> {
                if (lastLevelOnBackstack != "homePrimary") { //que no haya sido el ultimo nivel en el backstack buscamos en el ultimo sacarte al homePrimary
                    sectionsOpen=false
                    updateViewsForModulo(INDEX_MODULE_HOME)
                    goHome()
                }
            }

            // The search screen depends on the current portada: opinion portadas open
            // SearchFragment with search mode 4, social ones open FototiendaFragment, and the rest
            // open SearchFragment with mode 0. All are pushed as "homeQuaternary".
            R.id.btnSearchFromSection -> {
                sectionsOpen=false
                //Estando en cualquiera de las secciones, si ya estan abiertas
                val idPort = currentPortada.toString()

                if (Utils.isBusquedaOpinion(idPort)) {
                    Prefs.setModBusquedaActiva(applicationContext, 4)
                    loadFragment(SearchFragment.newInstance(),
                            R.id.main_frame,
                            SearchFragment.TAG,
                            true,
                            "homeQuaternary")
                } else if (Utils.isBusquedaSociales(idPort)) {
                    loadFragment(FototiendaFragment.newInstance(),
                            R.id.main_frame,
                            FototiendaFragment.TAG,
                            true,
                            "homeQuaternary")
                } else {
                    Prefs.setModBusquedaActiva(applicationContext, 0)
                    loadFragment(SearchFragment.newInstance(),
                            R.id.main_frame,
                            SearchFragment.TAG,
                            true,
                            "homeQuaternary")
                }
                // Module 8 has no category list in setModule and no label change in
                // updateMenuText; it only tells the back logic which module was left.
                updateModule(INDEX_MODULE_SEARCH)
            }

            R.id.btnAvisos -> {
                val url = Utils.getDataManager(this).getConfig(Config.URL_AVISOS_ICON)
                // The button is only wired in onCreate when this URL is not empty.
                WebviewActivity.openWeb(url!!,
                        this,
                        true,
                        true)
            }

            R.id.btnPlaylist -> {
                // Goes through openContent type 1, which starts the activity from its class name.
                instance.openContent(1,
                        "com.tallevel.noticiasplay.playlists.PlaylistActivity",
                        "Escuchar notas",
                        null)
            }

            R.id.btnVideos -> {
                openModulePlay()
            }

            R.id.btnEdicionImpresa -> {
                if (currentModule != INDEX_MODULE_EI) { //Evita que se carge multiples veces cuando se encuentra dentro de EI y presionan el btnEI
                    openEdicionImpresa(false, null)
                }
            }

            R.id.btnUtilerias -> {
                // The utilities drawer is the one at the END edge; the START drawer is locked.
                drawerLayout.openDrawer(Gravity.END)
            }

            R.id.btnCloseDrawer -> {
                drawerLayout.closeDrawer(Gravity.END)
            }
            R.id.switch_modo_texto -> {
                switchModoTexto()
            }
            else -> {}
        }
    }

    /**
     * Two paths. With the sections menu open, the menu is closed: Para ti reloads its main
     * portada, and other modules pop the menu entry. Otherwise the previous module is restored and
     * the back stack is popped by level name.
     */
    override fun onBackPressed() {
        if (sectionsOpen) {
            sectionsOpen = false
            updateMenuImages()
            updateMenuText(currentModule)
            // In module 4 the sections menu is left by loading Para ti's main portada instead of
            // popping the back stack.
            if (currentModule == 4) {
                loadPortada(4, getIdPortadaPrincipal(4), null, null)
            } else {
                supportFragmentManager.popBackStack()
            }
        } else {
            // The setter stores the old value in lastModule, so two back presses in a row swap
            // between two modules: current 3 with last 1 becomes current 1 with last 3.
            currentModule = lastModule
            // Pop back to the nearest level below the current one that is still on the back stack
            when (lastLevelOnBackstack) {
                "homeQuaternary" -> {
                    // From the quaternary level, the nearest of tertiary, secondary or primary
                    // still on the stack becomes the top. popBackstack returns false when no entry
                    // has that name, which moves the search one level down.
                    updateMenuImages()
                    updateMenuText(currentModule)
                    val mgr = supportFragmentManager
                    if (!popBackstack(mgr, "homeTertiary")) {
                        if (!popBackstack(mgr, "homeSecondary")) {
                            popBackstack(mgr, "homePrimary")
                        }
                    }
                }
                "homeTertiary" -> {
                    val mgr = supportFragmentManager
                    if (!popBackstack(mgr, "homeSecondary")) {
                        popBackstack(mgr, "homePrimary")
                    }
                }
                "homeSecondary" -> {
                    val mgr = supportFragmentManager
                    // Pops everything above homePrimary and keeps homePrimary itself, unless
                    // popInclusive was set beforehand.
                    popBackstack(mgr, "homePrimary")
                }
                "homePrimary" -> finish()
                else -> supportFragmentManager.popBackStack()
            }
        }
    }


    /**
     * Every finish call on this activity also ends the app through quit; back at homePrimary exits
     * this way.
     */
    override fun finish() {
        quit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Sharing and social sign-in results are handed to their helpers before the default
        // handling.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRightMenuAdapterItemClick(type: Int, content: String, title: String, item: ItemMenuDerecho) {
        // The drawer is closed before the content opens, so it is not visible on return.
        drawerLayout.closeDrawer(GravityCompat.END)
        openContent(type, content, title, item)
    }

    private fun onDownloadNewsFinish() {
        // Only fragments that implement Reloadable refresh when news arrives; they are called with
        // 0.
        val fragment = supportFragmentManager.findFragmentById(R.id.main_frame)
        if (fragment is Reloadable) {
            fragment.onReload(0)
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    /**
     * After a login or logout: refreshes the account row, closes the account dialog, and passes
     * the numeric auth status to MusicService. When the service is not running the status is saved
     * for it instead; a null status counts as 0.
     */
    override fun onCredentialsUpdated() {
        setCloseWebViewOnNoCredentials(true)
        updateMenu(applicationContext)
        if (mSubTrialDialog != null) {
            mSubTrialDialog!!.dismiss()
        }
        val authStatus = Cierre.getCredentials(applicationContext).status
        val intAuthStatus = authStatus?.toInt() ?: 0
        if (MusicService.instance != null) {
            MusicService.instance?.updateAuthStatus(intAuthStatus)
        } else {
            MusicService.saveAuthStatus(applicationContext, intAuthStatus)
        }
    }

    /**
     * The bottom-bar click listener is set on each icon's parent LinearLayout, which is why
     * onClick matches container ids such as R.id.btnHome rather than the icon ids.
     */
    private fun init() {
        drawerLayout = findViewById(R.id.drawer_layout)
        ivSecciones = findViewById(R.id.ivSecciones)
        ivHome = findViewById(R.id.ivHome)
        ivEdicionImpresa = findViewById(R.id.ivEdicionImpresa)
        ivVideos = findViewById(R.id.ivVideos)
        ivParaTi = findViewById(R.id.ivParaTi)
        containerButtonsMenu = findViewById(R.id.containerButtonsMenu)
        drawerLayout.addDrawerListener(MainActivityInitListener())
        (ivSecciones.parent as LinearLayout).setOnClickListener(this)
        (ivHome.parent as LinearLayout).setOnClickListener(this)
        (ivEdicionImpresa.parent as LinearLayout).setOnClickListener(this)
        (ivVideos.parent as LinearLayout).setOnClickListener(this)
        (ivParaTi.parent as LinearLayout).setOnClickListener(this)
        findViewById<View>(R.id.btnCloseDrawer).setOnClickListener(this)
        //drawer lateral derecho
        run {
            val ctx: Context = this
            // Icons are resolved before the adapter is built; the right menu is a grid with 3
            // columns.
            val items: MutableList<ItemMenuDerecho> = Utils.getDataManager(ctx).menuDerecho!!
            setItemsIconDrawable(items)
            rvRightMenu = findViewById(R.id.rv_right_menu)
            val adapter = RightMenuAdapter(ctx, items)
            adapter.setRightMenuAdapterListener(this)
            rvRightMenu.layoutManager = GridLayoutManager(ctx, 3)
            rvRightMenu.adapter = adapter

            val manager: DataBaseManager = Utils.getDataManager(ctx)
            // Both variables refer to the same view. Its clicks go to onClick, which toggles the
            // stored mode; the initial checked state is MODO_TEXTO == "1".
            val swModoTexto = findViewById<SwitchCompat>(R.id.switch_modo_texto)
            val btnModoTexto = findViewById<View>(R.id.switch_modo_texto)
            val modoTexto: String? = manager.getConfig(Config.MODO_TEXTO)
            btnModoTexto.setOnClickListener(this)
            swModoTexto.isChecked = "1" == modoTexto

            buildRedesSociales()

            val activity: Activity = this
            // The privacy link opens only when a privacy URL is configured.
            findViewById<View>(R.id.tvTalleVel).setOnClickListener { v: View ->
                val url = Utils.getDataManager(v.context).getConfig(
                    Config.URL_PRIVACIDAD
                )
                if (!Utilities.isNullorEmpty(url)) {
                    WebviewActivity.openWeb(
                        url!!, activity,
                        getString(R.string.aviso_privacidad), true
                    )
                }
            }
        }
        // Runs with the restored module or the default 1, since restoreData has already run.
        LeftMenu.init(currentModule, this, false)
    }

    /**
     * The accelerometer and detector are created only while the audio-shake preference is on. A
     * shake opens PlaylistActivity whatever the shake count.
     */
    private fun inicializaSensores() {
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        if (Prefs.getAudioShake(applicationContext)) {
            mAccelerometer = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val activity: Activity = this
            mShakeDetector = ShakeDetector()
            mShakeDetector?.setOnShakeListener(object : ShakeDetector.OnShakeListener {
                override fun onShake(count: Int) {
                    activity.startActivity(Intent(activity, PlaylistActivity::class.java))
                }
            })
        }
    }



    private fun openModulePlay() {
        // Ignored when Play (module 3) is already active. Otherwise Play's main portada is pushed
        // as "homeSecondary" on top of homePrimary.
        if (currentModule != 3) {
            sectionsOpen = false
            val dm = Utils.getDataManager(applicationContext)
            val idPortadaPrincipal = getIdPortadaPrincipal(3)
            val seccionLite = dm.getSeccionLite(idPortadaPrincipal)
            if (seccionLite != null) {
                val idPortada = seccionLite.id
                val feedUrl = seccionLite.feedUrl as String
                val portadaFragment = PortadaFragment.getInstance(idPortada, feedUrl, true)
                setOnMenuVisibility(portadaFragment.menuListener)
                setMainView(portadaFragment, "homeSecondary")
                updateViewsForModulo(3, seccionLite)
            } else {
                showSnackBar(getString(R.string.msg_esperar), -1, false)
                Log.e(
                    "MainActivity",
                    "loadPortadaPrincipal(): portada not found for ids " + idPortadaPrincipal + " | 3"
                )
            }
        }
    }

    private fun initAssets(r: Resources) {
        var tmp: Drawable?

        colorVideo = ResourcesCompat.getColor(r, R.color.orange_video, null)
        // The "On" icons are mutate()d copies, so tinting them does not tint the plain "Off"
        // copies loaded from the same resource.
        colorAccent = ResourcesCompat.getColor(r, R.color.colorAccent, null)
        colorWhite = ResourcesCompat.getColor(r, R.color.white, null)

        //Assets
        //Top Logo: Tiempo Real
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_tiemporeal, null)?.mutate()
        // The home On/Off pair both come from ic_tiemporeal; only the On copy is tinted with the
        // accent color.
        icHeader = tmp
        DrawableCompat.setTint(DrawableCompat.wrap(icHeader!!), colorAccent)
        launcherOff = ResourcesCompat.getDrawable(r, R.drawable.ic_tiemporeal, null)

        //Menu Bottom: Impreso =========================
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_impreso, null)?.mutate()
        impresaOn = tmp
        DrawableCompat.setTint(DrawableCompat.wrap(impresaOn!!), colorAccent)
        impresaOff = ResourcesCompat.getDrawable(r, R.drawable.ic_impreso, null)

        //Menu Bottom: video =========================
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_video, null)?.mutate()
        // Play's active icon uses the orange video color; the other modules use the accent color.
        videoOn = tmp
        DrawableCompat.setTint(DrawableCompat.wrap(videoOn!!), colorVideo)
        videoOff = ResourcesCompat.getDrawable(r, R.drawable.ic_video, null)

        //Boton top - buscador
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_buscador, null)?.mutate()
        buscadorOn = tmp
        DrawableCompat.setTint(DrawableCompat.wrap(buscadorOn!!), colorAccent)
        buscadorOff = ResourcesCompat.getDrawable(r, R.drawable.ic_buscador, null)

        //Menu Bottom: Secciones ===========
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_cerrar_nuevo, null)
        // The sections On state is a different icon (ic_cerrar_nuevo) from the Off state
        // (ic_secciones), so the button shows a close icon while the menu is open.
        sectionsOn =
            tmp
        DrawableCompat.setTint(DrawableCompat.wrap(sectionsOn!!), colorAccent)
        sectionsOff = ResourcesCompat.getDrawable(r, R.drawable.ic_secciones, null)

        //Menu Bottom: Para ti ======
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_parati, null)?.mutate()
        paraTiOn = tmp
        DrawableCompat.setTint(DrawableCompat.wrap(paraTiOn!!), colorAccent)
        paraTiOff = ResourcesCompat.getDrawable(r, R.drawable.ic_parati, null)
    }

    private fun initINFOSTATS() {
        // The stats endpoint comes from stored config and is set before any stats hit is sent.
        InfoStatsVariables.setUrlInfoStats3(
            applicationContext,
            Utils.getDataManager(applicationContext).getConfig(Config.URL_INFOSTATS3)
        )
    }

    private inner class MainActivityInitListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // Hides the soft keyboard as soon as a drawer starts to move.
            Utils.hideKeyboard(this@MainActivity)
        }

        override fun onDrawerOpened(drawerView: View) {}
        override fun onDrawerClosed(drawerView: View) {}
        override fun onDrawerStateChanged(newState: Int) {}
    }

    private fun getParameter(uriDeepLink: String, param: String): String {
        // Everything up to and including the first "//" is dropped; the rest is split on "&".
        val url = uriDeepLink.substring(uriDeepLink.indexOf("//") + 2)
        val tokens = url.split("&".toRegex()).toTypedArray()
        var token = ""
        // The last token containing the name wins, and a partial match counts: for "x?id=5&url=y"
        // and "id", the token is "x?id=5" and the result is "5".
        for (tok in tokens) {
            if (tok.contains(param)) {
                token = tok
            }
        }
        // Without "=" or a matching token, substring(0) returns the whole token, which is "" when
        // no token matched.
        return token.substring(token.indexOf("=") + 1)
    }

    private fun getUrlFromDeepLink(uriDeepLink: String): String {
        return try {
            // Usa el parámetro url= si existe; si no, arma la url con el enlace recibido
            if(uriDeepLink.contains("url=")) {
                "?"+uriDeepLink.substring(uriDeepLink.indexOf("url"))
            } else {
                if(uriDeepLink.contains("www.")) {
                    if(uriDeepLink.contains("&")) {
                        "?url=https:"+uriDeepLink.substring(0, uriDeepLink.indexOf("&"))
                    } else {
                        "?url=https:$uriDeepLink"
                    }
                } else {
                    "?url=https:$uriDeepLink"
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Exception: ${e.message}")
            ""
        }
    }

    /**
     * Recupera los valores del bundle.
     *
     */
    private fun restoreData(extras: Bundle?, savedInstanceState: Bundle?) {
        // Saved state wins over extras. Launch extras without saved state reset to module 1 with
        // visible menu texts. When both are null, fields keep their initial values and only an
        // error is logged.
        if (savedInstanceState != null) {
            // Recupera datos de bundle
            currentModule = savedInstanceState.getInt("currModule")
            currentPortada = savedInstanceState.getInt("currPortada")
            menuTextItemsVisible = savedInstanceState.getBoolean("MENU_ITEMS_AVAILABLE")
            secondaryTitle.text = savedInstanceState.getString("secondaryTitle")
            indexTutorial = savedInstanceState.getInt("tutorialPosition")
            sectionsOpen = savedInstanceState.getBoolean("openSections")
            lastLevelOnBackstack = savedInstanceState.getString("lastlevel","")

            // Reopens the tutorial at the saved step after recreation; this is why the toolbar
            // must already be bound.
            if (indexTutorial != -1) {
                showTutorial(indexTutorial)
            }

        } else if(extras != null){
            // Valores por defecto
            currentModule = 1
            menuTextItemsVisible = true
            secondaryTitle.text = ""

        } else { Log.e("MainActivity", "restoreData(): all bundles null") }
    }

    fun setSecondaryTitleToolbar(title: String?) {
        // A null title clears the text and hides the view; any other value, even "", shows it.
        secondaryTitle.text = title
        if(title == null) {
            secondaryTitle.visibility = View.GONE
        } else {
            secondaryTitle.visibility = View.VISIBLE
        }
    }

    /**
     * Actualiza el módulo actual y el leftmenu, si es posible.
     *
     * @param module Nuevo módulo
     */
    private fun setModule(module: Int) {
        // Module to category list: 1 uses type 1, 2 uses the print edition list for the stored
        // edition date, 3 uses type 2 and 4 uses type 4. Modules 7 and 8 have no list and leave
        // the left menu unchanged.
        currentModule = module
        updateMenuImages()
        updateMenuText(currentModule)
        val main = this
        val dm = Utils.getDataManager(main)
        
        val listaMenu: List<CategoriaSeccion>? = when {
            currentModule == 1 -> dm.getListCategoriaSeccionLite(1, -1)
            currentModule == 2 -> dm.getListCategoriaSeccionEI(dm.getConfig(Config.VAL_EI_FECHA_EDICION), EdicionImpresaFragment.isToday())
            currentModule == 3 -> dm.getListCategoriaSeccionLite(2, -1)
            currentModule == 4 -> dm.getListCategoriaSeccionLite(4, -1)
            currentModule == 7 || currentModule == 8 -> null
            else -> {
                Log.e("MainActivity", "Invalid current module $currentModule")
                null
            }
        }
        if(listaMenu != null) {
            LeftMenu.swapData(listaMenu, currentModule, main)
        } else {
            Log.e("MainActivity", "Category list for menu is empty!.")
        }
    }

    /**
     * Actualiza las imagenes del menú.
     */
    fun updateMenuImages() {
        // While the sections menu is open, every module icon shows its Off state and only the
        // sections icon is active.
        ivHome.setImageDrawable( if(currentModule == 1 && !sectionsOpen) icHeader else launcherOff)
        ivEdicionImpresa.setImageDrawable(if(currentModule == 2 && !sectionsOpen) impresaOn else impresaOff)
        ivVideos.setImageDrawable(if(currentModule == 3 && !sectionsOpen) videoOn else videoOff)
        ivParaTi.setImageDrawable(if(currentModule == 4 && !sectionsOpen) paraTiOn else paraTiOff)
        ivSecciones.setImageDrawable(if(sectionsOpen) sectionsOn else sectionsOff)
    }

    /**
     * Revisa si el módulo pedido es el mismo que está activo.
     * En caso de no serlo, cambia al nuevo módulo.
     *
     * @param module Nuevo módulo
     */
    internal fun updateModule(module: Int) {
        // Re-selecting the active module is a no-op, so lastModule keeps the module used before.
        if (currentModule != module) {
            setModule(module)
        }
    }

    /**
     * Actualiza los texto del menu
     */
    private fun updateMenuText(module: Int) {
        // Resets every module label to white, then colors only the active one. The sections label
        // takes the module's name in the accent color, or is blanked while the menu is open.
        // Colors follow currentModule.
        findViewById<TextView>(R.id.tvTiempoReal).setTextColor(colorWhite)
        findViewById<TextView>(R.id.tvEdicionImpresa).setTextColor(colorWhite)
        findViewById<TextView>(R.id.tvVideos).setTextColor(colorWhite)
        findViewById<TextView>(R.id.tvParaTi).setTextColor(colorWhite)
        if (!sectionsOpen) {
            findViewById<TextView>(R.id.tvSecciones).setTextColor(colorAccent)
            when {
                currentModule== 1 -> {
                    findViewById<TextView>(R.id.tvSecciones).text =
                            getString(R.string.section_name_tr)
                    findViewById<TextView>(R.id.tvTiempoReal).setTextColor(colorAccent)
                }
                currentModule == 2 -> {
                    findViewById<TextView>(R.id.tvSecciones).text =
                            getString(R.string.section_name_ei)
                    findViewById<TextView>(R.id.tvEdicionImpresa).setTextColor(colorAccent)

                }
                currentModule == 3 -> { //VIDEO ITEM
                    findViewById<TextView>(R.id.tvSecciones).text =
                            getString(R.string.section_name_pl)
                    findViewById<TextView>(R.id.tvVideos).setTextColor(colorVideo)
                }

                currentModule == 4 -> {  //PARA TI ITEM
                    findViewById<TextView>(R.id.tvSecciones).text =
                            getString(R.string.section_name_pt)
                    findViewById<TextView>(R.id.tvParaTi).setTextColor(colorAccent)
                }
                currentModule == 7 || currentModule == 8 -> {
                    // Sin cambios de texto para estos módulos
                }
                else -> Log.e("MainActivity", "Invalid current module $currentModule")
            }
        } else {
            findViewById<TextView>(R.id.tvSecciones).text = ""
        }
    }

    /**
     * Asigna los iconos a los items del menú lateral derecho.
     *
     */
    private fun setItemsIconDrawable(items :MutableList<ItemMenuDerecho>) {
        // Items whose idIcon is outside 1–23 get a null drawable.
        for (i in items.indices) {
            items[i].iconDrawable = getItemDrawable(items[i].idIcon)
        }
    }

    /**
     * Habilita/desabilita las alertas.
     *
     */
    private fun enableAlerts(enablePlay:Boolean) {
        // Acts only after the alert config has arrived and its time range is valid. It sends the
        // days, the start and end times, and the sound flag to the push service, then stores
        // PN_SOUND as 1 or 0.
        if(alertConfig != null) {
            if(alertConfig!!.isTimeValid) {
                val main = this
                val dataManager = Utils.getDataManager(main)
                val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_CPA)
                val idApp = dataManager.getConfig(Config.PN_ID_APP)
                val idPlaza = dataManager.getConfig(Config.PN_ID_PLAZA)
                val idvisor = dataManager.getConfig(Config.PN_ID_DISP)
                PushNotification.configuraPeriodoAlertas(main, url, idvisor, idApp, idPlaza, alertConfig!!.dias.toString(), alertConfig!!.startTime, alertConfig!!.endTime, if(enablePlay) "1" else "0")
                Utils.getDataManager(main).saveConfig(Config.PN_SOUND, if (enablePlay)1 else 0, true)
            } else { Log.e("MainActivity", "enableAlerts(): invalid time range") }
        }
    }

    /**
     * Solicita la configuración de las alertas al servicio.
     *
     */
    private fun requestAlertConfig() {
        // The endpoint is the push base URL plus "/" plus the configured path. Without a
        // registered device id no request is made and alertConfig stays null.
        val main = this
        val dataManager = Utils.getDataManager(main)
        val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_OAC)
        val idApp = dataManager.getConfig(Config.PN_ID_APP)
        val idVisor = dataManager.getConfig(Config.PN_ID_DISP)
        if(!Utilities.isNullorEmpty(idVisor)) {
            val params = Net.buildContentValues("idDispositivo", idVisor, "idAplicacion", idApp)
            alertConfig = AlertasConfig()
            Net.downloadXML(url, Xml.Encoding.UTF_8, AlertasConfigContentHandler(alertConfig!!), params, InfoGR.getUserAgent(main), alertConfigListener)
        } else {
            Log.e("MainActivity", "requestAlertConfig(): id Dispositivo no registrado.")
        }
    }

    /**
     * Fills up to 6 social buttons in order; numBtns stops entries after the sixth. Entries with
     * idIcon 0 load a remote SVG icon through Coil, the others use built-in vector icons, and
     * buttons left without an entry keep their layout visibility.
     */
    private fun buildRedesSociales(){
        val btnRedId = intArrayOf(R.id.btnRed1, R.id.btnRed2, R.id.btnRed3, R.id.btnRed4, R.id.btnRed5, R.id.btnRed6)
         val context: Context = this

        val redesSociales: List<RedSocial> = Utils.getDataManager(context).redesSociales
        var numBtns = 0
        for (i in redesSociales.indices) {
            if (numBtns < btnRedId.size) {
                if(redesSociales[i].idIcon == 0 ){
                    val imageView = findViewById<ImageView>(btnRedId[i])
                    val url = redesSociales[i].iconografia

                    val request = ImageRequest.Builder(imageView.context)
                        .data(url)
                        .target(imageView)
                        .decoderFactory { result, options, _ -> SvgDecoder(result.source, options)
                        }

                    Coil.imageLoader(imageView.context).enqueue(request.build())

                } else {
                    findViewById<ImageView>(btnRedId[i]).setImageDrawable(getIconById(redesSociales[i].idIcon))
                }
                findViewById<View>(btnRedId[i]).tag = redesSociales[i]
                findViewById<View>(btnRedId[i]).setOnClickListener(oclRedesSociales)
                findViewById<View>(btnRedId[i]).visibility = View.VISIBLE
                numBtns++
            }
        }
    }

    /**
     * 1 to 4 map to the built-in Facebook, X, Instagram and Spotify vectors; any other id yields
     * null.
     */
    private fun getIconById(idIcon: Int): VectorDrawableCompat? {
        var icon: VectorDrawableCompat? = null
        if (idIcon == 1) {
            icon = VectorDrawableCompat.create(resources, R.drawable.ic_facebook, null)
        } else if (idIcon == 2) {
            icon = VectorDrawableCompat.create(resources, R.drawable.ic_x, null)
        } else if (idIcon == 3) {
            icon = VectorDrawableCompat.create(resources, R.drawable.ic_instagram, null)
        } else if (idIcon == 4){
            icon = VectorDrawableCompat.create(resources, R.drawable.ic_spotify, null)
        }
        return icon
    }

    /**
     * Ids 1–13 load drawables through ResourcesCompat and 14–23 load vectors through
     * VectorDrawableCompat; anything else returns null.
     */
    private fun getItemDrawable(idIcon: Int): Drawable? =
        when(idIcon){
            1 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_avisos, null)
            2 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_carpeta, null)
            3 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_clima, null)
            4 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_mas_visto, null)
            5 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_escuchar_notas, null)
            6 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_ojo_ciudadano, null)
            7 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_divisas, null)
            8 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_sondeos, null)
            9 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_alertas, null)
            10 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_emergencias, null)
            11 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_fototienda, null)
            12 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_horoscopos, null)
            13 -> ResourcesCompat.getDrawable(resources, R.drawable.menu_contactanos, null)
            14 -> VectorDrawableCompat.create(resources, R.drawable.menu_settings, null)
            15 -> VectorDrawableCompat.create(resources, R.drawable.menu_temperature, null)
            16 -> VectorDrawableCompat.create(resources, R.drawable.menu_play, null)
            17 -> VectorDrawableCompat.create(resources, R.drawable.menu_video, null)
            18 -> VectorDrawableCompat.create(resources, R.drawable.menu_newspaper, null)
            19 -> VectorDrawableCompat.create(resources, R.drawable.menu_earth, null)
            20 -> VectorDrawableCompat.create(resources, R.drawable.menu_information, null)
            21 -> VectorDrawableCompat.create(resources, R.drawable.menu_help, null)
            22 -> VectorDrawableCompat.create(resources, R.drawable.menu_apps, null)
            23 -> VectorDrawableCompat.create(resources, R.drawable.menu_radio, null)
            else -> null
        }

    private fun startTimer(executeNow : Boolean){
        // The timer lives in the companion object, so at most one is created per process.
        // executeNow makes the first run 5000 ms after start instead of one full period later.
        if (timer == null) {
            timer = Timer()
            timer?.scheduleAtFixedRate(TimerSignatureTask(), if (executeNow) 5000L else period, period)
        }
    }

    private fun showMenuModules(showMainMenu : Boolean){
        // GONE rather than INVISIBLE, so the row takes no space while hidden.
        containerButtonsMenu.visibility = if(showMainMenu) View.VISIBLE else View.GONE
    }

    /**
     * Runs when a ticket id (stored, or else the one held by Cierre), a lock URL and an elapsed
     * check interval all exist; the interval defaults to 24 hours, 86,400,000 ms. A background job
     * then waits 2000 ms for the billing connection, reads the store purchases, and asks the
     * server to lock the purchase when none has a token.
     */
    private fun checkForPurchases(context: Context, dbm: DataBaseManager){

        val urlBloqueoCompra = dbm.getConfig(URL_BLOQUEO_INAPP)
        val tempTicketId = dbm.getConfig(VAL_TICKET)
        Log.i(TAG, "checkForPurchases() tempTicketId(DB): $tempTicketId - Cierre.idTicket: ${Cierre.getIdTicket()} - url: $urlBloqueoCompra")
        val ticketId = if(Utilities.isNullorEmpty(tempTicketId)) Cierre.getIdTicket() else tempTicketId

        val urlRegistroCompra = dbm.getConfig(URL_REGISTRO_COMPRA)
        // Replaces the instance built in onCreate; the later acknowledgement uses this one.
        playBillingService = PlayBillingService(context, urlRegistroCompra, this.getString(R.string.idgrupo), "4.0", this.getString(R.string.idPlaza), GRID.getStoredGRID(context), context.packageName)
        val inAppCheckTSConfig = dbm.getConfig(VAL_INAPPCHECK_TIMESTAMP)
        val inAppCheckTS: Long = if(Utilities.isNumeric(inAppCheckTSConfig)) inAppCheckTSConfig!!.toLong() else 0L
        val accountCheckIntervalConfig = dbm.getConfig(VAL_TIME_INAPP_CHECK)
        val accountCheckInterval: Long = if(Utilities.isNumeric(accountCheckIntervalConfig)) accountCheckIntervalConfig!!.toLong() else 1000L * 60 * 60 * 24

        if(!Utilities.isNullorEmpty(ticketId) && !Utilities.isNullorEmpty(urlBloqueoCompra) && ((System.currentTimeMillis() - inAppCheckTS) > accountCheckInterval)) {

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Give the billing service time to connect
                    delay(2000)

                    playBillingService?.let {
                        if(it.isConnected()) {
                            // The timestamp is stored only once the service is connected, so an
                            // unconnected attempt is retried on the next launch.
                            Utils.getDataManager(context).saveConfig(VAL_INAPPCHECK_TIMESTAMP, System.currentTimeMillis().toString(), true)
                            val purchases : List<Purchase>? = playBillingService?.getPlayBillingPurchases()
                            Log.d(TAG, "checkForPurchases() purchases: $purchases")
                            // No valid purchase on the store: ask the server whether the account must be blocked
                            if (purchases?.isEmpty() == true || (purchases!= null && Utilities.isNullorEmpty(purchases[0]?.purchaseToken))) {
                                // When the server confirms the lock, the stored ticket and the
                                // local subscription are deleted.
                                if(CierreApp.bloquearCompra(context, urlBloqueoCompra, ticketId)){
                                    Utils.getDataManager(context).saveConfig(VAL_TICKET, "", true)
                                    Cierre.deleteSubscripcion(context)
                                }
                            }
                        }else
                            return@launch
                        playBillingService?.disconnect()
                    }

                }
                catch (e: InterruptedException) {
                    Log.e(TAG, "IE sleeping thread for account validation ${e.message}")
                }
            }

            Log.i(TAG, "validaCompra() Ticket: $ticketId")
        }else{
            Log.i(TAG, "validaCompra() - No existe compra a validar.")
        }

    }

    /**
     * Reads the config key "userType<type>-<n>", where n is 1 when a subscriber number is present;
     * for example, userType 3 with a number gives "userType3-1". That value names another config
     * entry holding an optional JSON style. Without one, the built-in style is chosen by user
     * type.
     */
    private fun updateMenu(context: Context) {
        val userType = Cierre.getCredentials(context).userType
        val cookieCount = if (Cierre.getCredentials(context).noSubscriptor != "") 1 else 0
        val idConfig = "userType$userType-$cookieCount"
        val namedUserType = Utils.getDataManager(context).getConfig(idConfig)
        // Optional JSON styling for the named user type; empty means use the built-in defaults
        val colorUserLogin = Utils.getDataManager(context).getConfig(namedUserType)
        Log.i(TAG, "updateMenu() $idConfig NamedUserType: $namedUserType")

        val colorLblAcceso: Int
        val colorImgCuentaUsuario: Int
        val lblCuentaUsuario : String
        val lblTipoUsuario : String
        val lblTipoAcceso : String
        var keyMenu = R.drawable.ic_key_account

        if (colorUserLogin == ""){
                // 3 is shown as registered, 1 as subscribed, and 0 and any other value as no
                // account.
                when (userType){
                    0 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_offline)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_offline)
                        lblCuentaUsuario = getString(R.string.iniciar_sesion)
                        lblTipoUsuario = getString(R.string.user_level_no_account)
                        lblTipoAcceso = getString(R.string.user_level_no_account_desc)
                    } 3 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_registered)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_registered)
                        lblCuentaUsuario = getString(R.string.mi_cuenta)
                        lblTipoUsuario = getString(R.string.user_level_registered)
                        lblTipoAcceso = getString(R.string.user_level_registered_desc)
                        keyMenu = R.drawable.ic_account_circle
                    }
                    1 -> {
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_online)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_online)
                        lblCuentaUsuario = getString(R.string.mi_cuenta)
                        lblTipoUsuario = getString(R.string.user_level_subscribed)
                        lblTipoAcceso = getString(R.string.user_level_subscribed_desc)
                        keyMenu = R.drawable.ic_account_circle
                    }else ->{
                        colorLblAcceso = ContextCompat.getColor(context, R.color.account_offline)
                        colorImgCuentaUsuario  = ContextCompat.getColor(context, R.color.account_offline)
                        lblCuentaUsuario = getString(R.string.iniciar_sesion)
                        lblTipoUsuario = getString(R.string.user_level_no_account)
                        lblTipoAcceso = getString(R.string.user_level_no_account_desc)
                    }
                }

        }else{
            // The JSON must contain all five keys, since getString throws on a missing one. A
            // "key" other than "1" swaps the key icon for the account circle.
            val jUserLoginConfig = JSONObject(colorUserLogin)
            colorLblAcceso = Color.parseColor(jUserLoginConfig.getString("colorLblAcceso"))
            colorImgCuentaUsuario = Color.parseColor(jUserLoginConfig.getString("colorImgCuentaUsuario"))
            lblCuentaUsuario = jUserLoginConfig.getString("lblCuentaUsuario")
            lblTipoUsuario = jUserLoginConfig.getString("lblTipoUsuario")
            lblTipoAcceso = jUserLoginConfig.getString("lblTipoAcceso")
            if (jUserLoginConfig.optString("key") !="1")
                keyMenu = R.drawable.ic_account_circle
        }

        findViewById<TextView>(R.id.tvAccount).text = lblCuentaUsuario
        findViewById<ImageView>(R.id.ivAccount).setColorFilter(colorImgCuentaUsuario)
        findViewById<ImageView>(R.id.ivAccount).setImageResource(keyMenu)
        // Only the exact value "false" hides the user level texts.
        if (Utils.getDataManager(context).getConfig(SHOW_USERLEVEL) != "false") {
            findViewById<TextView>(R.id.user_level).text = lblTipoUsuario
            findViewById<TextView>(R.id.user_level_description).text = lblTipoAcceso
            findViewById<TextView>(R.id.user_level_description).setTextColor(colorLblAcceso)
        }else{
            findViewById<TextView>(R.id.user_level).text = ""
            findViewById<TextView>(R.id.user_level_description).text = ""
        }
    }

    /**
     * Acts only while the billing service is connected and has purchases. Only the first purchase
     * is checked; if it is not yet acknowledged, it is processed with an empty parameter map, and
     * the result is passed to Cierre.purchase.
     */
    private fun acknowledgePurchaseIfNeeded(ctx: Context){

        val service = playBillingService
        if (service != null && service.isConnected()) {
            val purchaseList = playBillingService?.getPlayBillingPurchases()
            Log.i(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService isConnected - PurchaseList: $purchaseList ")

            if(Utilities.isNullorEmptyList(purchaseList)) {
                Log.w(TAG, "acknowledgePurchaseIfNeeded() Purchase list is null.")
                return
            }
            val parametersMap = HashMap<String, String>()
            val purchase : Purchase = purchaseList?.get(0) as Purchase
            Log.i(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService purchase: $purchase ")
            if(!purchase.isAcknowledged) {
                Log.i(TAG, "acknowledgePurchaseIfNeeded() Starting acknowledgement of purchase.")
                val hasPurchaseBeenProcessed = playBillingService?.processPurchase(0, parametersMap, purchase, AcknowledgePurchaseListener()) == true
                Cierre.purchase(hasPurchaseBeenProcessed)
            } else{
                Log.i(TAG, "acknowledgePurchaseIfNeeded() Purchase already acknowledged to avoid refund!.")
            }
        }else{
            Log.e(TAG, "acknowledgePurchaseIfNeeded() PlayBillingService not connected!.")
        }
    }

    /**
     * Returns on the first pattern contained in the link. onResume removes empty patterns first,
     * since an empty pattern would match every link.
     */
    private fun urlBanned(urlDeepLink: String, urlsConDesc: Array<String>): Boolean {
        for (expresionstr in urlsConDesc) {
            if (urlDeepLink.contains(expresionstr)) {
                Log.w(TAG, "UrlBanned url: $urlDeepLink")
                return true
            }
        }
        return false
    }

	private fun openSection(s: SeccionLite)
	{
		sectionsOpen = false
		updateMenuImages()
		updateMenuText(currentModule)
		val idSeccion = s.id
		val feedUrl = s.feedUrl ?: ""
		val nombreSeccion = s.name
		val fm = supportFragmentManager

		Log.d("MainActivity", "seccion: $s")

		when
		{
			feedUrl.startsWith("gr://edimpresa") -> openEdicionImpresa(true, Utilities.getQueryString(feedUrl, "seccion"))
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://navegador") ->
			{
				// The page to open comes from the "source" query parameter.
				val source = Utilities.getQueryString(feedUrl, "source")!!
				WebviewActivity.openWeb(source, this, true, true)
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://portada") ->
			{
				loadPortadaWithScheme(feedUrl)
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://radio") -> instance.openContent(1, "com.tallevel.noticiasplay.activities.RadioActivity", "Radio Reforma", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://buscador") ->
				instance.openContent(2, "com.tallevel.noticiasplay.fragments.SearchFragment", "Búsquedas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://alertas") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.PushActivity", "Alertas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://escuchar") -> instance.openContent(1,"com.tallevel.noticiasplay.playlists.PlaylistActivity", "Escuchar Notas", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://fototienda") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.FototiendaActivity", "Fototienda", null)
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://configurar") -> {
				val configuracion = Utilities.getQueryString(feedUrl, "id")
				// Only the id "publicidad" opens the advertising settings; any other value opens
				// the general settings.
				if (configuracion != "" && configuracion == "publicidad") {
					instance.openContent(1,"com.tallevel.noticiasplay.activities.PublicidadActivity","Configuración Publicidad",
							null
					)
				} else {
					instance.openContent(1,"com.tallevel.noticiasplay.activities.SettingsActivity","Configuración", null)
				}
			}
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://micarpeta") -> instance.openContent(1,"com.tallevel.noticiasplay.activities.MiCarpetaActivity","Favoritos", null)
			// Type 8 ignores the class name and returns home to replay the tutorial.
			feedUrl.lowercase(Locale.getDefault()).startsWith("gr://ayuda") -> instance.openContent(8,"com.tallevel.noticiasplay.activities.SettingsActivity","Ayuda", null)
			else ->
			{
				// Inside the print edition, the section is shown by the existing fragment tagged
				// "ImpresaFragment", and the back stack pop removes the sections menu above it.
				if (currentModule == 2)
				{
					val fragment = fm.findFragmentByTag("ImpresaFragment")
					if (fragment is EdicionImpresaFragment) fragment.showSeccion(idSeccion, nombreSeccion as String)
					popInclusive = true
					fm.popBackStack()
				}
				else
				{
					// Choosing a module's own main portada returns to it instead of stacking a
					// copy; module 4 is excluded and always goes through loadPortadas.
					if (idSeccion == getIdPortadaPrincipal(currentModule) && currentModule != 4)
					{
						if (currentModule == 1) goHome()
						else onBackPressed()
						return
					}
					loadPortadas(idSeccion, currentModule)
				}
			}
		}
	}

	private fun switchModoTexto() {
		val dm = Utils.getDataManager(this)
		// Toggles the stored text mode between "1" and "0", then pushes the new value to every
		// visible portada and pager fragment.
		val modoTxto = "1" != dm.getConfig(Config.MODO_TEXTO)
		dm.saveConfig(Config.MODO_TEXTO, if (modoTxto) "1" else "0", true)
		val fragments = supportFragmentManager.fragments
		for (f in fragments) {
			if (f.isVisible) {
				if (f is PortadaFragment) {
					f.readerModeEnabled(modoTxto)
				} else if (f is PortadaPagerFragment) {
					f.reloadAdapter(modoTxto)
				}
			}
		}
	}

	private fun switchNightMode() {
		val dm :DataBaseManager = Utils.getDataManager(this)
		// Toggles between "1" and "0", passing "1" to getConfig as the default; only the fragment
		// found under PortadaFragment.TAG is updated.
		val modoNocturno :Boolean = "1" != dm.getConfig(Config.MODO_NOCTURNO, "1")

		dm.saveConfig(Config.MODO_NOCTURNO, if (modoNocturno) "1" else "0", true)

		val portadaFragment :PortadaFragment = supportFragmentManager.findFragmentByTag(PortadaFragment.TAG) as PortadaFragment? ?: return

		portadaFragment.nightModeEnabled(modoNocturno)
	}

	fun updateTutorialDot(dotContainer :ViewGroup?,index :Int) {
		// Marks child index as selected and every other dot as default; an index outside the range
		// leaves all dots default.
		if (dotContainer == null) return
		for (i in 0 until dotContainer.childCount) {
			val background = if (i == index) {
				R.drawable.tutorial_selected_dot
			} else {
				R.drawable.tutorial_default_dot
			}
			dotContainer.getChildAt(i).background = ContextCompat.getDrawable(dotContainer.context, background)
		}
	}

	/**
	 * A 48 dp square icon with 20 dp margins, aligned left when isPortrait is true and right
	 * otherwise. showTutorial passes true for the close button and false for the next arrow,
	 * placing them in opposite corners.
	 */
	@SuppressLint("UseCompatLoadingForDrawables")
	private fun buildTutorialButton(resImage :Int, isPortrait :Boolean) :AppCompatImageView {
		val act = this
		val result = AppCompatImageView(act)
		val size = Utils.dpToPx(48.0, act)
		val lp = RelativeLayout.LayoutParams(size, size)
		lp.addRule(if (isPortrait) RelativeLayout.ALIGN_PARENT_LEFT else RelativeLayout.ALIGN_PARENT_RIGHT)
		val margin = (Screen.getDensidad(act) * 20).toInt()
		lp.setMargins(if (isPortrait) margin else 0, margin, if (isPortrait) 0 else margin, margin)
		result.layoutParams = lp
		result.setImageResource(resImage)
		return result
	}

	// Arrow pointing at a tutorial target; horizontalPos is shifted so the arrow tip lines up with it
	@SuppressLint("UseCompatLoadingForDrawables")
	private fun buildPointerArrow(indexTutorial :Int, horizontalPos :Int) :AppCompatImageView {
		// Steps 0–2 align to the top and steps 3–5 to the bottom. Steps 1 and 4, and unknown
		// steps, subtract half the arrow size from x to center it; steps 2 and 5 subtract the full
		// size; steps 0 and 3 keep x. For example, with a 96 px arrow, step 1 moves x left by 48
		// px and step 2 by 96 px.
		var x :Int = horizontalPos
		val act :MainActivity = this
		val result = AppCompatImageView(act)
		var dimenArrow = Utils.dpToPx(48.0, act)
		val lp = RelativeLayout.LayoutParams(dimenArrow, dimenArrow)
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
		val verticalMargin = (Screen.getDensidad(act) * 80).toInt()
		val drawable :Int


		if (indexTutorial == 0)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_left
		}
		else if (indexTutorial == 1)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_center
			// Only the shift uses the halved value; the layout params were already created with
			// the full size.
			dimenArrow /= 2

			x -= dimenArrow
		}
		else if (indexTutorial == 2)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
			drawable = R.drawable.ic_tut_arrow_right

			x -= dimenArrow
		}
		else if (indexTutorial == 3)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_left_bottom
		}
		else if (indexTutorial == 4)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_center_bottom

			dimenArrow /= 2
			x -= dimenArrow
		}
		else if (indexTutorial == 5)
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			drawable = R.drawable.ic_tut_arrow_right_bottom

			x -= dimenArrow
		}
		else
		{
			drawable = R.drawable.ic_tut_arrow_center

			dimenArrow /= 2
			x -= dimenArrow
		}

		lp.setMargins(x, verticalMargin, 0, verticalMargin)
		result.layoutParams = lp
		result.setImageResource(drawable)
		result.tag = "Tutorial_arrow"
		return result
	}

	/**
	 * In landscape the dots sit at the bottom with a 40 dp bottom margin; in portrait they are
	 * centered in the overlay with a 16 dp top margin. Both are centered horizontally.
	 */
	private fun setStepperPosition(stepper: View?) {
		val p = RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		)
		if (Screen.isLandscape(this)) {
			p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
			p.setMargins(
				0,
				0,
				0,
				(40 * resources.displayMetrics.density).toInt()
			)
		} else {
			p.addRule(RelativeLayout.CENTER_IN_PARENT)
			p.setMargins(
				0,
				(16 * resources.displayMetrics.density).toInt(),
				0,
				0
			)
		}
		p.addRule(RelativeLayout.CENTER_HORIZONTAL)
		stepper?.layoutParams = p
	}

	internal fun dismissTutorial(showcaseView :ShowcaseView) {
		// Ends the tutorial on module 1, resets indexTutorial to -1 so the tutorial is not
		// restored after recreation, and restores clicks and toolbar scrolling.
		updateModule(1)
		showcaseView.hide()
		indexTutorial = -1
		disableClicks = false
		hideToolbarOnScroll(true)
	}

	// One dot per visible menu button
	private fun buildTutorialDots(parent :ViewGroup?) :LinearLayout? {
		// One dot per visible menu button, so hidden buttons such as an unconfigured avisos button
		// also remove a dot; a null parent returns null.
		val visibleButtons = MENU_BUTTONS.filter { findViewById<View>(it).visibility == View.VISIBLE }
		var result :LinearLayout? = null
		if (parent != null) {
			result = LinearLayout(parent.context).apply {
				layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
				for (l in visibleButtons) {
					addView(layoutInflater.inflate(R.layout.view_tutorial_dot, this, false))
				}
			}
		}
		return result
	}

	// Offers the other apps able to open the intent's data, leaving this app out
	private fun forwardToBrowser(i: Intent) {
		// This app's own activities are left out. The first remaining one becomes the chooser's
		// main target and the rest are added as initial intents. With no other app available,
		// nothing is started.
		val intent = Intent()
		intent.action = Intent.ACTION_VIEW
		intent.setDataAndType(i.data, i.type)
		val list = packageManager.queryIntentActivities(intent, 0)
		val forwardList = ArrayList<Intent>()
		for (resolveInfo in list) {
			val currentPackage = resolveInfo.activityInfo.packageName
			if (currentPackage != applicationContext.packageName) {
				val forwardIntent = Intent(Intent.ACTION_VIEW)
				forwardIntent.setDataAndType(intent.data, intent.type)
				forwardIntent.setPackage(intent.getPackage())
				forwardIntent.component = ComponentName(
					currentPackage,
					resolveInfo.activityInfo.name
				)
				forwardList.add(forwardIntent)
			}
		}
		if (forwardList.size > 0) {
			val openInBrowser = Intent.createChooser(
				forwardList.removeAt(0),
				"Open with"
			)
			openInBrowser.putExtra(
				Intent.EXTRA_INITIAL_INTENTS,
				forwardList.toTypedArray<Intent>()
			)
			startActivity(openInBrowser)
		}
	}

    /**
     * Steps follow the visible entries of MENU_BUTTONS, and each step's text is the tutorial
     * record whose id equals the step index. An empty tutorial list shows nothing. Showing the
     * tutorial blocks clicks and pins the toolbar until dismissTutorial.
     */
    private fun showTutorial(position: Int) {
        val menuButtons = MENU_BUTTONS.filter { findViewById<View>(it).visibility == View.VISIBLE }
        val tutoriales = Utils.getDataManager(this).tutorial

        val tutorial = tutoriales!!.firstOrNull { it.id == position }

        if (!Utils.isNullorEmptyList(tutoriales)) {
            disableClicks = true
            hideToolbarOnScroll(false)
            indexTutorial = if (position != -1) position else 0

            val buttonCloseTutorial = Button(this)
            buttonCloseTutorial.setBackgroundColor(Color.TRANSPARENT)
            // Phones in landscape use CustomShowcaseTheme3; tablets and portrait use
            // CustomShowcaseTheme2.
            val style = if (!Screen.isTablet(this) && Screen.isLandscape(this)) R.style.CustomShowcaseTheme3 else R.style.CustomShowcaseTheme2
            val showcase = ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setTarget(ViewTarget(findViewById(menuButtons[position])))
                    .setContentTitle(Utilities.fromHtml("<br>${tutorial?.titulo}"))
                    .setContentText(Utilities.fromHtml(tutorial?.texto))
                    .setStyle(style)
                    .replaceEndButton(buttonCloseTutorial)
                    .build()
            showcaseView = showcase

            // The overlay is created after the insets listener last ran, so the stored insets are
            // applied here.
            systemBarsInsets?.let{ showcase.setPadding( showcase.paddingLeft,
                it.top,
                showcase.paddingRight,
                it.bottom)}

            val btnClose = buildTutorialButton(R.drawable.ic_close, true).apply {
                id = R.id.btnCancelarShowcase
                setOnClickListener { dismissTutorial(showcase) }
            }
            showcase.setTitleTextAlignment(Layout.Alignment.ALIGN_CENTER)
            showcase.setDetailTextAlignment(Layout.Alignment.ALIGN_CENTER)
            // The showcase end button is positioned with the close button's layout params.
            showcase.setButtonPosition(btnClose.layoutParams as RelativeLayout.LayoutParams)


            val btnArrow = buildTutorialButton(R.drawable.ic_arrow_right, false).apply {
                id = TUT_BTN_NEXT
            }


            showcase.addView(btnClose, btnClose.layoutParams )
            showcase.addView(btnArrow, btnArrow.layoutParams )


            val indicator = buildTutorialDots(showcase)
            setStepperPosition(indicator)
            showcase.addView(indicator)
            updateTutorialDot(indicator, indexTutorial)
            updateArrowTutorial(showcase, indexTutorial)

            btnArrow.setOnClickListener {
                // Moving past the last visible button dismisses the tutorial; otherwise the text
                // and target move to the next button.
                indexTutorial++
                if (indexTutorial >= menuButtons.size) {
                    dismissTutorial(showcase)
                } else if (indexTutorial >= 0) {
                    val paso = tutoriales.firstOrNull { it.id == indexTutorial }
                    showcase.setContentTitle(Utilities.fromHtml("<br>${paso?.titulo}"))
                    showcase.setContentText(Utilities.fromHtml(paso?.texto))
                    showcase.setShowcase(ViewTarget(findViewById(menuButtons[indexTutorial])), false)

                    when (indexTutorial) {
                        // Steps 1–4 switch the live module through MENU_MODULES, so step 2, for
                        // example, shows the print edition menu while its button is highlighted.
                        1,2,3,4 -> {updateModule(MENU_MODULES[indexTutorial])}
                    }
                    updateTutorialDot(indicator, indexTutorial)
                    updateArrowTutorial(showcase, indexTutorial)
                }
            }
            // The showcase's own end button also dismisses the whole tutorial.
            showcase.overrideButtonClick { dismissTutorial(showcase) }

            // Swipe gestures are handled by TutorialSwipeListener, which gets the same buttons,
            // steps and dots.
            showcase.setOnTouchListener(TutorialSwipeListener(this, this, menuButtons.toMutableList(), showcase, tutoriales, indicator!!))
        }
    }

    /**
     * Sends the stats hit for a main portada only when the section has a canonical URL; otherwise
     * it just logs the section name.
     */
    private fun setHitIS3Portada(sl: SeccionLite){
        val seccion: Seccion = Utils.getDataManager(applicationContext).getSeccionInfostats(sl.id)
        val is3IdMod = seccion.iS3IdMod
        val infostatsIdfp = seccion.infostatsIdfp
        Log.d(
            "MainActivity",
            "GRCXense MainActivity loadPortadaPrincipal*-----------------------------------*"
        )
        Log.d(
            "MainActivity",
            "GRCXense MainActivity loadPortadaPrincipal is3Module: $is3IdMod : is3Fp: $infostatsIdfp"
        )
        if (!Utilities.isNullorEmpty(seccion.urlCanonica)) {
            Utils.sendInfostats(
                applicationContext,
                is3IdMod,
                infostatsIdfp,
                seccion.infostatsFechapub
            )
            val cxUsername: String = Utils.getDataManager(applicationContext).getConfig(Config.CX_USERNAME)
            val cxSitegroupId: String = Utils.getDataManager(applicationContext).getConfig(Config.CX_SITEGROUP_ID)
            val cxPermission = "api&user&CXENSE_API_KEY"
            GRCxense.sendCXenseHit(
                cxUsername,
                cxPermission,
                cxSitegroupId,
                seccion.urlCanonica,
                Utilities.getReffpUser(this@MainActivity),
                getString(R.string.idgrupo)
            )
            Log.i(
                "MainActivity",
                "GRCXense MainActivity loadPortadaPrincipal() existe url canonica : " + seccion.nombre
            )
        } else {
            Log.e(
                "MainActivity",
                "GRCXense MainActivity loadPortadaPrincipal() NO existe url canonica : " + seccion.nombre
            )
        }
        Log.d(
            "MainActivity",
            "GRCXense MainActivity loadPortadaPrincipal *-----------------------------------*"
        )

    }

    /**
     * Needs API 25. Shortcuts are published only when none exist, so configuration changes do not
     * update existing ones. Most Viewed and Latest are added only when their sections have a feed,
     * weather only from the first matching right-menu item, and the print edition always.
     */
    private fun createDynamicShortcut(){
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            return
        }
        val shortcutManager: ShortcutManager? = getSystemService(ShortcutManager::class.java)

        if (shortcutManager != null && shortcutManager.dynamicShortcuts.size == 0) {
            Log.i("SHORTCUTS", "Creating shortcuts")
            val dynamicShortcuts = mutableListOf<ShortcutInfo>()

            // LO MAS VISTO
            val loMasVistoSeccion = Utils.getDataManager(this).getSeccion(getString(R.string.lo_mas_visto))
            if (!Utilities.isNullorEmpty(loMasVistoSeccion.feedUrl)) {
                val loMasVisto = Intent(this, LoMasVistoActivity2::class.java)
                loMasVisto.action = Intent.ACTION_VIEW
                loMasVisto.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                dynamicShortcuts += getShortcutLMV_LU(
                    loMasVisto,
                    loMasVistoSeccion,
                    "dynamic_shortcut_lmv",
                    R.drawable.ic_mas_visto_sc
                )
            }

            // LO ULTIMO
            val loUltimoSeccion = Utils.getDataManager(this).getSeccion(getString(R.string.lo_ultimo))
            if (!Utilities.isNullorEmpty(loUltimoSeccion.feedUrl)) {
                val loUltimo = Intent(this, LoMasVistoActivity2::class.java)
                loUltimo.action = Intent.ACTION_VIEW
                loUltimo.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                dynamicShortcuts += getShortcutLMV_LU(
                    loUltimo,
                    loUltimoSeccion,
                    "dynamic_shortcut_lu",
                    R.drawable.ic_lu_sc
                )
            }

            val menuDerecho = Utils.getDataManager(this).menuDerecho
            for (itemMenuDerecho in menuDerecho) {
                // Matches the first right-menu title containing the weather string that also has
                // content; the break keeps it to a single shortcut.
                if (itemMenuDerecho.titulo?.contains(getString(R.string.clima)) == true && !Utilities.isNullorEmpty(
                        itemMenuDerecho.contenido
                    )
                ) {
                    val intent: Intent = Intent(this, WebviewActivity::class.java)
                    intent.action = Intent.ACTION_VIEW
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
                    intent.putExtra("web_url", itemMenuDerecho.contenido)
                    intent.putExtra("web_title", itemMenuDerecho.titulo)
                    intent.putExtra("web_libre", true)
                    val shortcutClima = ShortcutInfo.Builder(
                        this, "dynamic_shortcut_clima"
                    )
                        .setShortLabel(itemMenuDerecho.titulo!!)
                        .setLongLabel(itemMenuDerecho.titulo!!)
                        .setIcon(
                            Icon.createWithResource(
                                this,
                                R.drawable.ic_clima_sc
                            )
                        )
                        .setIntent(intent)
                        .build()
                    dynamicShortcuts += shortcutClima
                    break
                }
            }

            val edicionImpresaIntent = Intent(this, MainActivity::class.java)
            edicionImpresaIntent.action = Intent.ACTION_VIEW
            edicionImpresaIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK
            // onResume reads this extra and opens the print edition.
            edicionImpresaIntent.putExtra("open_ei_shortcut", 1)
            val shortcutEdicionImpresa = ShortcutInfo.Builder(
                this,
                "dynamic_shortcut_ei"
            )
                .setShortLabel(getString(R.string.edicion_impresa))
                .setLongLabel(getString(R.string.edicion_impresa))
                .setIcon(
                    Icon.createWithResource(
                        this,
                        R.drawable.ic_ei_sc
                    )
                )
                .setIntent(edicionImpresaIntent)
                .build()

            dynamicShortcuts += shortcutEdicionImpresa
            // Replaces the whole dynamic shortcut list with what was built here.
            shortcutManager.dynamicShortcuts = dynamicShortcuts
        } else {
            Log.i("SHORTCUTS", "There are shortcuts published")
        }
    }

    /**
     * The intent carries the section id, feed URL and title that LoMasVistoActivity2 reads; the
     * shortcut id keeps the two shortcuts apart. A null section name makes the casts throw.
     */
    private fun getShortcutLMV_LU(intent: Intent, seccion: Seccion, id: String, drawable: Int): ShortcutInfo {
        intent.putExtra("idSeccion", seccion.id)
        intent.putExtra("url", seccion.feedUrl)
        intent.putExtra("title", seccion.nombre)
        return ShortcutInfo.Builder(
            this, id
        )
            .setShortLabel(seccion.nombre as String)
            .setLongLabel(seccion.nombre as String)
            .setIcon(Icon.createWithResource(this, drawable))
            .setIntent(intent)
            .build()
    }

    /**
     * Sends nothing unless the section exists and has a name; the hit goes to stats module "45".
     */
    fun sendInfostatsSeccion(context: Context?, idSeccion: Int) {
        val seccion: Seccion? = Utils.getDataManager(context).getSeccionInfostats(idSeccion)
        if (seccion != null) {
            if (seccion.nombre != null) {
                val infostatsIdfp = seccion.infostatsIdfp as String
                val infostatsFechapub = seccion.infostatsFechapub as String
                Log.i(
                    "MainActivity",
                    "GRCXense sendInfostatsSeccion/*-----------------------------------*"
                )
                Log.i(
                    "MainActivity",
                    "GRCXense MainActivity sendInfostatsSeccion() iS3FP: " + infostatsIdfp + " iS3IdFP " + infostatsFechapub + " seccion.getUrlCanonica()" + seccion.urlCanonica
                )
                Utils.sendInfostats(
                    this, "45", infostatsIdfp, infostatsFechapub,
                    true, null
                )
                val cxUsername: String = Utils.getDataManager(applicationContext).getConfig(Config.CX_USERNAME)
                val cxSitegroupId: String = Utils.getDataManager(applicationContext).getConfig(Config.CX_SITEGROUP_ID)
                val cxPermission = "api&user&CXENSE_API_KEY"
                GRCxense.sendCXenseHit(
                    cxUsername,
                    cxPermission,
                    cxSitegroupId,
                    seccion.urlCanonica,
                    Utilities.getReffpUser(this@MainActivity),
                    getString(R.string.idgrupo)
                )
                Log.i(
                    "MainActivity",
                    "GRCXense sendInfostatsSeccion/*-----------------------------------*"
                )
            }
        }
    }

    /**
     * Creates the detector lazily before registering it at UI-rate sensor delay.
     */
    fun registerShakeDetector() {
        if (mShakeDetector == null) {
            inicializaSensores()
        }
        mSensorManager?.registerListener(
            mShakeDetector,
            mAccelerometer,
            SensorManager.SENSOR_DELAY_UI
        )
    }

    fun unregisterShakeDetector() {
        mSensorManager?.unregisterListener(mShakeDetector)
    }

    /**
     * An empty preselect id, which the right menu passes for type 3, opens the dialog without
     * choosing a poll.
     */
    fun openSondeos(preselectSondeo: String?) {
        // open dialog fragment
        val sondeosDialog: DialogFragment = SondeosDialogo.newInstance(preselectSondeo)
        sondeosDialog.show(supportFragmentManager, "Sondeos")
    }

    fun openContent(
        type: Int,
        packageToLoad: String,
        title: String?,
        item: ItemMenuDerecho?
    ) {
        // Content types: 1 starts an activity by class name, 2 loads a fragment by class name, 3
        // opens polls, 4 opens a web page, 6 launches another app, 7 and 9 open a list screen, and
        // 8 goes home and starts the tutorial. Other types do nothing.
        when (type) {
            // Passes the title, the current portada as "idSeccion", audio index 0, and the item's
            // free and module flags when an item is given.
            1 -> try {
                val i = Intent(this, Class.forName(packageToLoad))
                i.putExtra("title", title)
                i.putExtra("idSeccion", currentPortada)
                i.putExtra("audio_index", 0)
                item?.let {
                    i.putExtra("libre", it.isLibre)
                    i.putExtra("expOpenByDef", it.expOpenByDef)
                    i.putExtra("expContentId", it.expModuleId)
                }
                startActivity(i)
            } catch (e: ClassNotFoundException) {
                Log.e(
                    "MainActivity",
                    "Error al intentar instanciar clase '" + packageToLoad + "', favor de revisar el correcto nombramiento de la clase en el atributo \"contenido\" en el xml que contiene la estructura del menú derecho." + e.message
                )
            }

            // The class name is used as the fragment tag, the back stack name and the recorded
            // level, so onBackPressed handles it with a plain pop.
            2 -> loadFragment(
                packageToLoad,
                R.id.main_frame,
                packageToLoad,
                true,
                packageToLoad
            )

            3 -> {
                openSondeos("")
            }

            4 -> {
                val uri = UrlQuerySanitizer(packageToLoad)
                // openModal=1 shows a web dialog added to the back stack; any other value opens
                // the module web page. Without an item, the page gets an empty module id and is
                // open by default.
                if (uri.hasParameter("openModal") && uri.getValue("openModal") == "1") {
                    val fm = supportFragmentManager
                    val transaction = fm.beginTransaction()
                    transaction.addToBackStack(WebviewDialog.TAG)
                    val dialog = WebviewDialog.newInstance(packageToLoad)
                    dialog.show(transaction, WebviewDialog.TAG)
                } else {
                    val expModuleId = if (item != null) item.expModuleId else ""
                    val isExpOpenByDefault = item?.expOpenByDef ?: true
                    WebviewActivity.openExpModuleWeb(
                        packageToLoad,
                        this,
                        title,
                        expModuleId,
                        isExpOpenByDefault
                    )
                }
            }

            6 -> Utils.openApplication(packageToLoad, this)
            // Type 9 also marks the screen as a widget.
            7, 9 -> {
                val intent = Intent(this, LoMasVistoActivity2::class.java)
                intent.putExtra("title", title)
                intent.putExtra("url", packageToLoad)
                if (type == 9)
                    intent.putExtra("widget", true)
                intent.putExtra("expContentId", item?.expModuleId)
                intent.putExtra("expOpenByDef", item?.expOpenByDef)
                startActivity(intent)
            }
            // Used by the help entry: returns to the main portada, clears the header and starts
            // the tutorial at step 0.
            8 -> {
                goHome()
                findViewById<View>(R.id.back).visibility = View.GONE
                findViewById<TextView>(R.id.secondary_title).text = ""
                showTutorial(0)
            }
        }
    }

    /**
     * The print edition is pushed as "homeSecondary" with the tag "ImpresaFragment", which
     * openSection later looks up.
     */
    fun openEdicionImpresa(cameFromScheme: Boolean, nombreSeccion: String?) {
        sectionsOpen = false
        setMainView(
            EdicionImpresaFragment.newInstance(cameFromScheme, nombreSeccion),
            "homeSecondary",
            "ImpresaFragment"
        )
        updateModule(2)
        hideToolbarOnScroll(true)
        Utils.sendInfostats(applicationContext, "42", "DesarrolloMovil_56", null)
    }
    fun getIdPortadaPrincipal(idModulo: Int): Int {
        val dataManager = Utils.getDataManager(applicationContext)
        // Module 1 reads the Tiempo Real id, 4 the Para ti id, and every other module, including
        // 2, the Play id. A missing or non-numeric value becomes 0, which falls back to the
        // module's first section in the database.
        var idPortada = Utilities.coarseInt(dataManager.getConfig(when (idModulo) {
            1 -> Config.ID_PORTADA_TR
            4 -> Config.ID_PORTADA_PARA_TI
            else -> Config.ID_PORTADA_PLAY
        }), 0)

        if (idPortada == 0) {
            idPortada = dataManager.getFirstIdSeccion(idModulo)
        }
        return idPortada
    }

    fun hideToolbarOnScroll(hideToolbar: Boolean) {

        // scroll|enterAlways|snap lets the toolbar scroll away and snap back on any upward scroll;
        // NO_SCROLL pins it.
        val params = toolbar!!.layoutParams as AppBarLayout.LayoutParams
        if (hideToolbar) {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS or AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
        } else {
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL
        }

        // Reassigning the params makes the new scroll flags take effect.
        toolbar!!.layoutParams = params
    }

    fun showSnackBar(message: String?, time: Int, showCustom: Boolean) {
        // A null message is shown as "". showCustom centers the snackbar text.
        snackbar = Snackbar.make(findViewById<View>(R.id.main_content), message ?: "", time)
        if (showCustom) {
            val sbView = snackbar!!.view
            val textView = sbView!!.findViewById<TextView>(R.id.snackbar_text)
            textView?.textAlignment = View.TEXT_ALIGNMENT_CENTER
        }
        if (snackbar != null) {
            snackbar!!.show()
        }
    }

    fun dismissSnackbar() {
        if (snackbar != null && snackbar!!.isShown) {
            snackbar!!.dismiss()
        }
    }

    /**
     * super.finish bypasses the override, which would otherwise call quit again; App.KillApp then
     * runs.
     */
    fun quit() {
        super.finish()
        App.KillApp()
    }

    fun setSecondaryTitle(title: String) {
        // Uppercased with the default locale.
        secondaryTitle.text = title.uppercase(Locale.getDefault())
    }

    fun setCurrentPortada(idPortada: Int) {
        currentPortada = idPortada
    }

    fun openLeftMenu(id: Int) {
        // A disabled LeftMenu blocks both opening and closing here.
        if (LeftMenu.disable) return

        val fragmentManager = supportFragmentManager
        // Toggles: with no MenuFragment it is pushed as "homeTertiary", otherwise back is pressed
        // to close it. Icons and labels are refreshed afterwards either way.
        if (fragmentManager.findFragmentByTag("MenuFragment") == null) {
            sectionsOpen = true
            loadFragment(
                MenuFragment.newInstance(), R.id.main_frame,
                "MenuFragment", true, "homeTertiary")
        } else {
            onBackPressed()
        }
        updateMenuImages()
        updateMenuText(currentModule)
    }

    fun showMenuImpresa(
        show: Boolean, showArticleView: Boolean, openSections: Boolean,
        listener: View.OnClickListener?
    ) {
        // show hides the Tiempo Real menu layout, and showArticleView shows the up arrow; both
        // apply only when that layout exists.
        if (findViewById<View>(R.id.MainMenu_lyt_tiempoRealMenu) != null) {
            findViewById<View>(R.id.MainMenu_lyt_tiempoRealMenu).visibility =
                    if (show) View.GONE else View.VISIBLE

            if (showArticleView) {
                supportActionBar?.setDisplayHomeAsUpEnabled(true)
                supportActionBar?.setDisplayShowHomeEnabled(true)
            } else {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
                supportActionBar?.setDisplayShowHomeEnabled(false)
            }
        }
        // The print edition's "Secciones" button opens the sections menu.
        if (openSections) openLeftMenu(0)
    }


    fun setOnMenuVisibility(menuListener: ActionBar.OnMenuVisibilityListener?) {
        this.menuListener = menuListener
    }

    fun showHeader(show: Boolean) {
        Log.e(TAG, "Esconde/muestra menu! showHeader($show)")
        if (findViewById<View>(R.id.toolbar) != null) {
            findViewById<View>(R.id.toolbar).visibility =
                if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Uses commitAllowingStateLoss, so it can run after the state is saved, at the cost of losing
     * the change if the activity is then destroyed. When added, the entry is named tagForB, and
     * that name (or "") is recorded as the last level.
     */
    private fun loadFragment(
        frag: Fragment?, idContainer: Int, tag: String?,
        addToAckstack: Boolean, tagForB: String? = null)
    {
        if (frag == null || findViewById<View>(idContainer) == null) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.replace(idContainer, frag!!, tag)
        if (addToAckstack) {
            transaction.addToBackStack(tagForB)
            lastLevelOnBackstack = tagForB?:""
        }
        transaction.commitAllowingStateLoss()
    }

    /**
     * Builds the fragment from its class name with a no-argument constructor. It names the back
     * stack entry with tag but records tagForB as the last level, and uses commit, which throws if
     * state was already saved. A failed instantiation is logged and nothing is committed.
     */
    private fun loadFragment(fragmentName: String?, idContainer: Int, tag: String?,
                             addToAckstack: Boolean, tagForB: String? = null) {
        var frag: Any? = null
        if (Utilities.isNullorEmpty(fragmentName)) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }
        if (findViewById<View>(idContainer) == null) {
            Log.e(TAG, "loadFragment: can't load, fragment or container null")
            return
        }

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        try {
            frag = Class.forName(fragmentName).newInstance()
            transaction.replace(idContainer, frag as Fragment, tag)
        } catch (e: InstantiationException) {
            Log.w(TAG, "IE loading fragment $fragmentName")
        } catch (e: IllegalAccessException) {
            Log.w(TAG, "IAE loading fragment $fragmentName")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "CNFE loading fragment $fragmentName")
        }
        if (frag == null) return

        if (addToAckstack) {
            transaction.addToBackStack(tag)
            lastLevelOnBackstack = tagForB?:""
        }
        transaction.commit()
    }

    /**
     * Scans from the bottom of the stack, so the lowest entry with that name is used; returns null
     * when there is none.
     */
    private fun getBackstackIdByName(name: String): Int? {
        var id: Int? = null
        var i = 0
        while (i < supportFragmentManager.backStackEntryCount && id == null) {
            if (supportFragmentManager.getBackStackEntryAt(i).name == name) {
                id = supportFragmentManager.getBackStackEntryAt(i).id
            }
            i++
        }

        return id
    }

    /**
     * Pops back to a base level and then pushes fr under viewLevel. homePrimary pops the old
     * primary itself (inclusive); homeSecondary keeps homePrimary; homeTertiary keeps
     * homeSecondary when it is entry 1; other levels push without popping. For example, [P, S, T]
     * plus a new tertiary becomes [P, S, T'].
     */
    fun setMainView(fr: Fragment?, viewLevel: String, tag: String? = null) {
        var frLvl: String? = null
        var inclusive = 0

        try {
            val fragmentManager = supportFragmentManager
            if (fr != null) {
                when (viewLevel) {
                    "homePrimary" -> {
                        frLvl = "homePrimary"
                        // The old primary entry is removed too, so only one homePrimary stays on
                        // the stack.
                        inclusive = FragmentManager.POP_BACK_STACK_INCLUSIVE
                    }
                    "homeSecondary" -> {
                        frLvl = "homePrimary"
                    }
                    "homeTertiary" -> {
                        frLvl = "homePrimary"
                        // Keep the secondary level when it sits right above the primary one
                        if (fragmentManager.backStackEntryCount > 1) {
                            if ("homeSecondary" == fragmentManager.getBackStackEntryAt(1).name) {
                                frLvl = "homeSecondary"
                            }
                        }
                    }
                }
                if (frLvl != null) {
                    // The pop is queued before the replace below, so it runs first.
                    fragmentManager.popBackStack(frLvl, inclusive)
                }
                // fr null skips everything; an IllegalStateException from the transaction is only
                // logged.
                loadFragment(fr, R.id.main_frame, tag, true, viewLevel)
            }

        } catch (ise: IllegalStateException) {
            Log.e(TAG, "ISE setting main view ${ise.message}")
        }

    }

    /**
     * Without a name the top entry is popped. With a name, the stack is popped to that entry,
     * which is kept unless the one-shot popInclusive flag is set. The return value says whether a
     * named entry was found.
     */
    private fun popBackstack(fragmentManager: FragmentManager,
                             name: String? = null): Boolean {
        if (name == null) {
            fragmentManager.popBackStack()
        } else {
            val backstackId = getBackstackIdByName(name)
            backstackId?.let {
                // 1 is the value of FragmentManager.POP_BACK_STACK_INCLUSIVE, so a true
                // popInclusive also removes the matched entry.
                fragmentManager.popBackStack(it, if (popInclusive) 1 else 0)
                return true
            }
        }
        return false
    }

    fun goHome() {
        showMenuModules(true)
        // Pops to the homePrimary entry, or does nothing when it is missing. The main portada then
        // replaces main_frame without a new back stack entry.
        supportFragmentManager.popBackStack("homePrimary", 0)
        // Loads the main portada of the current module, not always Tiempo Real.
        loadPortadaPrincipal(currentModule)
    }

    /**
     * Shows the back arrow and selects the section in the left menu. An existing pager just
     * switches page; otherwise a new pager is pushed as "homeSecondary" for module 1 and
     * "homeTertiary" for the other modules.
     */
    fun loadPortadas(idPortada: Int, idModulo: Int) {
        sectionsOpen = false
        findViewById<View>(R.id.back).visibility = View.VISIBLE
        selectSection(idPortada)
        currentPortada = idPortada
        val fr = supportFragmentManager.findFragmentByTag(PortadaPagerFragment.getTAG()) as PortadaPagerFragment?

        if (fr != null) {
            fr.selectPortada(applicationContext, idPortada, idModulo)
        } else {

            val pagerFragment = PortadaPagerFragment.getInstance(idPortada, idModulo)

            if (idModulo == 1) {
                setMainView(pagerFragment, "homeSecondary")
            } else {
                setMainView(pagerFragment, "homeTertiary")
            }

        }
    }

    fun loadPortada(idModulo: Int, idPortada: Int, urlFeed: String?, nombre: String?) {
        val refreshLeftMenu = idModulo != 4
        sectionsOpen = false
        val dataManager = Utils.getDataManager(this)
        // Maps the module to the section type used in setModule: 1 to 1, 3 to 2, anything else to
        // 4.
        val module = when (idModulo) {
            1 -> 1
            3 -> 2
            else -> 4
        }

        // A section listed for the module opens in the pager; any other id opens PortadaActivity
        // on its own.
        for (sl in dataManager.getSeccionesLite(module, refreshLeftMenu, false)) {
            if (sl.id == idPortada) {
                loadPortadas(idPortada, idModulo)
                return
            }
        }
        PortadaActivity.openPortada(this, idPortada, urlFeed, nombre)
    }

    /**
     * Replaces main_frame without a back stack entry, selects the section, switches the module and
     * sends the stats hit; when the section is missing, it only shows the wait message.
     */
    fun loadPortadaPrincipal(idModulo: Int) {
        showMenuModules(true)
        val dataManager = Utils.getDataManager(applicationContext)
        val idPortadaPrincipal = getIdPortadaPrincipal(idModulo)
        val sl = dataManager.getSeccionLite(idPortadaPrincipal)
        if (sl != null) {
            val id = sl.id
            val fragment = PortadaFragment.getInstance(id, sl.feedUrl as String, true)
            setOnMenuVisibility(fragment.menuListener)
            loadFragment(fragment, R.id.main_frame, PortadaFragment.TAG, false)
            hideToolbarOnScroll(true)
            selectSection(id)
            currentPortada = id
            updateModule(idModulo)
            setHitIS3Portada(sl)

        } else {
            showSnackBar(getString(R.string.msg_esperar), Snackbar.LENGTH_SHORT, false)
            Log.e(TAG, "loadPortadaPrincipal(): portada not found for ids $idPortadaPrincipal | $idModulo")
        }
    }


    /**
     * Resets the header (scrolling toolbar, hidden back arrow, empty title). A given section is
     * selected and counted, and then the module is switched.
     */
    fun updateViewsForModulo(idModulo: Int, seccionLite: SeccionLite? = null) {
        hideToolbarOnScroll(true)
        findViewById<View>(R.id.back).visibility = View.GONE
        findViewById<TextView>(R.id.secondary_title).text = ""
        if (seccionLite != null) {
            selectSection(seccionLite.id)
            currentPortada = seccionLite.id
            setHitIS3Portada(seccionLite)

        }
        updateModule(idModulo)

    }

    fun loadPortadaWithScheme(url: String?) {
        // The id query parameter, or 0 when it is missing or not a number.
        val idPortada = Utilities.coarseInt(Utilities.getQueryString(url, "id"), 0)
        val dataManager = Utils.getDataManager(this)
        val s = dataManager.getSeccion(idPortada)
        if (s != null) {
            // tipoPortada 10000 selects module 1; every other type selects module 3.
            val moduloSeccion =
                if (s.tipoPortada == 10000) {
                    1
                } else {
                    3
                }
            val idPortadaMoudlo = getInstance().getIdPortadaPrincipal(moduloSeccion)

            // A module's own main portada returns home; goHome loads the main portada of
            // currentModule.
            if (idPortadaMoudlo == s.id) {
                goHome()
            } else {
                getInstance().loadPortadas(s.id, moduloSeccion)
            }
        } else {
            // Unknown sections open PortadaActivity with the feed URL and name taken from the
            // link.
            val feedUrl = Utilities.getQueryString(url, "feedurl")
            val title = Utilities.getQueryString(url, "nombre")
            PortadaActivity.openPortada(this, idPortada, feedUrl, title)
        }
    }

    fun loadPortadaOpinion(idPortada: Int, feedUrl: String?, showUpArrow: Boolean) {

        // Without a feed URL nothing opens.
        if (!Utilities.isNullorEmpty(feedUrl)) {
            val opinionFragment = PortadaOpinionFragment.getInstance(idPortada, feedUrl)
            // With the up arrow it is pushed as tertiary, above secondary or primary; without it,
            // as quaternary on top of the current stack.
            if (showUpArrow) {
                setMainView(opinionFragment, "homeTertiary")
            } else {
                setMainView(opinionFragment, "homeQuaternary")
            }
        }
    }

    /**
     * Does nothing while no LeftMenu instance exists.
     */
    fun selectSection(idSeccion: Int) {
        val leftMenu = LeftMenu.getInstance()
        leftMenu?.selectSection(idSeccion)
    }

    /**
     * Closes the left drawer even when s is null.
     */
    fun openSectionFromOutside(s: SeccionLite?) {
        if (s != null) {
            openSection(s)
        }
        drawerLayout.closeDrawer(Gravity.START)
    }

    internal fun updateArrowTutorial(scv: ShowcaseView, position: Int) {
    }

    companion object {
        private const val TAG = "MainActivity"

        private const val TUT_BTN_NEXT = 6849641

        /**
         * Back stack level names; onBackPressed and setMainView compare against the same literal
         * strings.
         */
        const val LEVEL_HOME_PRIMARY: String = "homePrimary"

        const val LEVEL_HOME_SECONDARY: String = "homeSecondary"

        const val LEVEL_HOME_TERTIARY: String = "homeTertiary"

        const val LEVEL_HOME_QUATERNARY: String =
            "homeQuaternary"

        /**
         * Read once in onCreate to set fromSplash.
         */
        const val KEY_SPLASH: String = "keySplash"

        const val KEY_ID_PROGRAMA: String = "idPrograma"

        const val KEY_URL_PROGRAMA: String = "urlPrograma"

        const val KEY_ID_SECCION: String = "idSeccion"

        const val KEY_URL_SECCION: String = "urlSeccion"

        const val KEY_OPEN_MODULE = "keyOpenModule"

        const val KEY_CURR_PORTADA: String = "currPortada"

        const val KEY_CURR_MODULE: String = "currModule"

        private const val KEY_DISABLE_TOOLBAR = "disableToolbar"

        private const val KEY_DISABLE_SECTOOLBAR = "disableSecondaryToolbar"

        private const val KEY_SECTITLE = "secondaryTitle"

        private const val KEY_TUTORIAL_POSITION = "tutorialPosition"

        private const val KEY_LAST_LEVEL_ON_BACKTACK = "lastlevel"

        /**
         * Same string that createDynamicShortcut puts on the print edition shortcut.
         */
        private const val KEY_OPEN_EI_SC = "open_ei_shortcut"

        private const val KEY_OPEN_SECTIONS = "openSections"

        private const val TAG_SHORTCUTS = "SHORTCUTS"

        /**
         * currentModule values; setModule and updateMenuText compare them as plain numbers 1, 2,
         * 3, 4, 7 and 8.
         */
        const val MODULE_TR: Int = 1

        const val MODULE_EI: Int = 2

        const val MODULE_PLAY: Int = 3

        const val MODULE_PT: Int = 4

        const val MODULE_UTILERIAS: Int = 5

        const val MODULE_OPINION: Int = 7

        const val MODULE_SEARCH: Int = 8

        private const val CURRENT_IV_SELECTED = "IMAGEVIEW_SELECTED"

        private const val MENU_TEXT_AVAILABLE = "MENU_ITEMS_AVAILABLE"

        const val ACTION_ARTICLE: Int = 2

        const val ACTION_PN_ARTICLE: Int = 5

        const val ACTION_MMD: Int = 6

        /**
         * Compared with the push "action" extra in onResume; it opens the alert settings.
         */
        const val ACTION_PN_SETTINGS: Int = 7

        /**
         * Same step numbers that buildPointerArrow branches on.
         */
        private const val ARROW_LEFT = 0

        private const val ARROW_CENTER = 1

        private const val ARROW_RIGHT = 2

        private const val ARROW_LEFT_BOTTOM = 3

        private const val ARROW_CENTER_BOTTOM = 4

        private const val ARROW_RIGHT_BOTTOM = 5

        /**
         * Same ids that getIconById maps to its four vector icons.
         */
        private const val RM_ICON_FB = 1

        private const val RM_ICON_X = 2

        private const val RM_ICON_INSTAGRAM = 3

        private const val RM_ICON_SPOTIFY = 4

        /**
         * Same ids that getItemDrawable maps for right menu items, 1 to 23.
         */
        private const val ID_ICON_AVISOS = 1

        private const val ID_ICON_MI_CARPETA = 2

        private const val ID_ICON_CLIMA = 3

        private const val ID_ICON_LOMASVISTO = 4

        private const val ID_ICON_ESCUCHAR_NOTAS = 5

        private const val ID_ICON_OJO_CIUDADANO = 6

        private const val ID_ICON_DIVISAS = 7

        private const val ID_ICON_SONDEOS = 8

        private const val ID_ICON_ALERTAS = 9

        private const val ID_ICON_TELEFONOS_EMERGENCIAS = 10

        private const val ID_ICON_FOTOTIENDA = 11

        private const val ID_ICON_HOROSCOPOS = 12

        private const val ID_ICON_CONTACTANOS = 13

        private const val ID_ICON_SETTINGS = 14

        private const val ID_ICON_TEMPERATURE = 15

        private const val ID_ICON_PLAY = 16

        private const val ID_ICON_VIDEO = 17

        private const val ID_ICON_NEWS = 18

        private const val ID_ICON_EARTH = 19

        private const val ID_ICON_INFORMATION = 20

        private const val ID_ICON_HELP = 21

        private const val ID_ICON_APP_TOUR = 22

        private const val ID_ICON_RADIO = 23

        private const val ON = "1"

        private const val OFF = "0"

        /**
         * Same query parameter names that loadPortadaWithScheme reads.
         */
        private const val SCHEME_NAME: String = "nombre"

        private const val SCHEME_FEEDURL: String = "feedurl"

        private const val SCHEME_ID: String = "id"

        /**
         * Assigned by the init block of each new MainActivity and by setInstance; reading it
         * before either throws.
         */
        private lateinit var instance: MainActivity
        fun setInstance(classInstance: MainActivity) {
            instance = classInstance
        }
        /**
         * Throws UninitializedPropertyAccessException if called before any MainActivity exists.
         */
        @JvmStatic
        fun getInstance(): MainActivity {
            // Returns the latest instance, which can be one that is already finishing.
            return instance
        }

        /** The instance, or null while no MainActivity has been created in this process. */
        fun getInstanceOrNull(): MainActivity? = if (::instance.isInitialized) instance else null

        /**
         * Order of the tutorial steps. Only visible buttons count, so hiding one shifts all later
         * steps down by one.
         */
        private val MENU_BUTTONS = intArrayOf(
            R.id.btnSecciones, R.id.btnHome, R.id.btnEdicionImpresa, R.id.btnVideos,
            R.id.btnMisTemas, R.id.btnPlaylist, R.id.llAvisos, R.id.llSearchFromSection, R.id.llUtilerias
        )

        /**
         * Companion-level, so it survives recreation and startTimer never starts a second timer.
         */
        internal var timer: Timer? = null

        private var period: Long = 0

        /**
         * The module of each tutorial step's menu button (MENU_BUTTONS' order). Index 0 holds 0,
         * which matches no module constant. Positions 1–4 map to TR, EI, PLAY and PT, so this order
         * is not the numeric order of the constants.
         */
        val MENU_MODULES = intArrayOf(
            0, MODULE_TR, MODULE_EI, MODULE_PLAY, MODULE_PT
        )

        /**
         * These strings must match the literals restoreData reads.
         */
        private const val KEY_CURRMODULE = "currModule"
        private const val LAST_LEVEL = "lastlevel"
        private const val IMAGEVIEW_SELECTED = "IMAGEVIEW_SELECTED"
        private const val MENU_ITEMS_AVAILABLE = "MENU_ITEMS_AVAILABLE"
        private const val CURRENT_PORTADA = "currPortada"
        private const val SECONDARY_TITLE = "secondaryTitle"
        private const val TUTORIAL_CURRENT_POS = "tutorialPosition"
        private const val OPEN_SECTIONS = "openSections"
        const val INDEX_MODULE_HOME = 1
        const val INDEX_MODULE_MYTEASER = 4
        const val INDEX_MODULE_EI = 2
        const val INDEX_MODULE_SEARCH = 8
        /**
         * Same value as KEY_OPEN_EI_SC; onResume reads it.
         */
        const val KEY_OPEN_EI_SHORTCUT = "open_ei_shortcut"

        @JvmStatic
        fun shouldUpdateData(ctx: Context?): Boolean {

            // Data updates are always allowed, unless the preference equals 1, which limits them
            // to Wi-Fi.
            var updateData = true
            val updateData1 = GPreferences.getUpdateData(ctx)
            if (updateData1 == 1) {
                updateData = Connectivity.isConnectedWifi(ctx!!)
            }

            return updateData
        }

        /**
         * Routes through the current instance, and does nothing for null; getInstance throws when
         * no MainActivity has been created.
         */
        fun openSection(s: SeccionLite?) {
            if (s != null) {
                getInstance().openSectionFromOutside(s)
            }
        }
    }
}
