package com.tallevel.noticiasplay.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.amlcurran.showcaseview.ShowcaseView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.playbilling.PlayBillingService
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.interfaces.ShakeDetector
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.RedSocial
import com.tallevel.noticiasplay.services.NewsBroadcastReceiver
import java.util.Timer

class MainActivity : ParentActivity(),
    View.OnClickListener, RightMenuAdapter.RightMenuListener {
    private var toolbar: Toolbar? = null
    private var disableClicks = false
    private var appbar: AppBarLayout? = null
    private var bottomBar: FrameLayout? = null
    private var containerButtonsMenu: LinearLayout? = null
    private var ivHome: ImageView? = null
    private var ivEdicionImpresa: ImageView? = null
    private var ivVideos: ImageView? = null
    private var ivSecciones: ImageView? = null
    private var ivParaTi: ImageView? = null
    private var drawerLayout: DrawerLayout? = null
    private var rvRightMenu: RecyclerView? = null
    private val lastIvSelected = R.id.ivHome
    private var colorAccent = 0
    private var colorWhite = 0
    private var colorVideo = 0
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
    var lastModule = 1

    // Setting the module keeps the previous one in lastModule
    var currentModule = 1
        set(value) {
            // Must run before the assignment, or lastModule would get the new value. Setting the
            // same module twice leaves lastModule equal to currentModule.
            lastModule = field
            field = value
        }
    private var currentPortada = 0
    var lstCateg: List<CategoriaSeccion>? = null
    private var icHeader: Drawable? = null
    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var mShakeDetector: ShakeDetector? = null
    private var alertConfig: AlertasConfig? = null
    private var snackbar: Snackbar? = null
    private var newsBroadcastReceiver: NewsBroadcastReceiver? = null
    private var showcaseView: ShowcaseView? = null
    /**
     * Starts at -1, before any tutorial position is set. Only code in this module can write it.
     */
    var indexTutorial = -1
        internal set

    // Reading the flag resets it
    private var popInclusive = false
        get() {
            val r = field
            field = false
            return r
        }
    private var menuTextItemsVisible = false
    private var secondaryToolbar: Toolbar? = null
    private var secondaryTitle: TextView? = null
    private var fromSplash = false
    private var lastLevelOnBackstack: String = ""
    private var sectionsOpen = false
    private var mSubTrialDialog: WebviewCierreDialog? = null
    private var playBillingService: PlayBillingService? = null
    var shouldRecreate = true
    var orientation = 0
    private var systemBarsInsets: Insets? = null
    private var menuListener: ActionBar.OnMenuVisibilityListener? = null
    private var menuListenerBck: ActionBar.OnMenuVisibilityListener? = null

    val headerHeight: Int
        get() {
            val frame = findViewById<View>(R.id.toolbar)
            // Gives 0 when there is no toolbar view, and also before the first layout pass, when
            // the height is still 0.
            return frame?.height ?: 0
        }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Log.d(TAG, "onConfigurationChanged: newConfig: $newConfig")
        // When shouldRecreate is false, the change is left to the views as they are, and
        // orientation keeps its earlier value.
        if (shouldRecreate) {
            orientation = newConfig.orientation
            recreate()
        }
    }

    private val oclRedesSociales = View.OnClickListener { view ->
        val redSocial = view.tag as RedSocial
        if (redSocial.inApp == 1) {
            // An inApp value of 1 needs a non-null url; otherwise !! throws.
            WebviewActivity.openWeb(redSocial.url!!, this, redSocial.nombre, true)
        } else {
            val externUrl = redSocial.url
            val urlPackage = redSocial.packageApp
            if (!Utilities.isNullorEmpty(urlPackage)) {
                try {

                    // With andpkg set, the intent goes only to that package. If that app is
                    // missing, the catch falls back to the plain web url.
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

    private val alertConfigListener: DownloadListener = object : DownloadListener {
        // A successful download needs no action here; only failures are logged.
        override fun onDownloadObject(result: Any?) {
        }

        override fun onError(error: Any?) {
            Log.f(
                TAG, "onError: Error: " + if (error == null) "" else error
            )
        }
    }

    init {
        // Every new instance overwrites this, so after recreate() it points to the newest
        // activity. Nothing shown clears it.
        instance = this
    }

    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val backCount = supportFragmentManager
            .backStackEntryCount

        // Only the top entry of the back stack matters. An empty stack leaves lastLevelOnBackstack
        // and the module unchanged.
        if (backCount > 0) {
            val e = supportFragmentManager
                .getBackStackEntryAt(backCount - 1)
            val level = e.name
            // A null entry name is stored as "" so the field is never null.
            lastLevelOnBackstack = if (level == null) "" else level
            if (level != null) {
                when (level) {
                    LEVEL_HOME_PRIMARY -> {
                        // The front-page id is looked up before the module switch.
                        currentPortada = getIdPortadaPrincipal(MODULE_TR)
                        setModule(MODULE_TR)
                        // Visibility is read from currentModule after setModule runs, so it shows
                        // whatever module setModule left in place.
                        findViewById<ImageView>(R.id.btnAvisos)?.setVisibility(
                            if (MODULE_TR == currentModule) View.VISIBLE else View.GONE
                        )
                        findViewById<TextView>(R.id.tvAvisos)?.setVisibility(
                            if (MODULE_TR == currentModule) View.VISIBLE else View.GONE
                        )
                        // The non-null findViewById means the layout must contain
                        // tvSearchFromSection, or this throws.
                        findViewById<TextView>(R.id.tvSearchFromSection).text =
                            getString(R.string.buscador)
                    }

                    // These levels need no change. LEVEL_HOME_QUATERNARY and unknown names also do
                    // nothing.
                    LEVEL_HOME_SECONDARY, LEVEL_HOME_TERTIARY -> {}
                }
            }
        }
    }

    companion object {
        private const val TAG = "MainActivity"

        private const val TUT_BTN_NEXT = 6849641

        const val LEVEL_HOME_PRIMARY: String = "homePrimary"

        const val LEVEL_HOME_SECONDARY: String = "homeSecondary"

        const val LEVEL_HOME_TERTIARY: String = "homeTertiary"

        const val LEVEL_HOME_QUATERNARY: String =
            "homeQuaternary"

        const val KEY_SPLASH: String = "keySplash"

        const val KEY_ID_PROGRAMA: String = "idPrograma"

        const val KEY_URL_PROGRAMA: String = "urlPrograma"

        const val KEY_ID_SECCION: String = "idSeccion"

        const val KEY_URL_SECCION: String = "urlSeccion"

        private const val KEY_OPEN_MODULE = "keyOpenModule"

        const val KEY_CURR_PORTADA: String = "currPortada"

        const val KEY_CURR_MODULE: String = "currModule"

        private const val KEY_DISABLE_TOOLBAR = "disableToolbar"

        private const val KEY_DISABLE_SECTOOLBAR = "disableSecondaryToolbar"

        private const val KEY_SECTITLE = "secondaryTitle"

        private const val KEY_TUTORIAL_POSITION = "tutorialPosition"

        private const val KEY_LAST_LEVEL_ON_BACKTACK = "lastlevel"

        private const val KEY_OPEN_EI_SC = "open_ei_shortcut"

        private const val KEY_OPEN_SECTIONS = "openSections"

        private const val TAG_SHORTCUTS = "SHORTCUTS"

        const val MODULE_TR: Int = 1

        const val MODULE_EI: Int = 2

        const val MODULE_PLAY: Int = 3

        const val MODULE_PT: Int = 4

        const val MODULE_UTILERIAS: Int = 5

        /**
         * No module here uses the value 6.
         */
        const val MODULE_OPINION: Int = 7

        const val MODULE_SEARCH: Int = 8

        private const val CURRENT_IV_SELECTED = "IMAGEVIEW_SELECTED"

        private const val MENU_TEXT_AVAILABLE = "MENU_ITEMS_AVAILABLE"

        const val ACTION_ARTICLE: Int = 2

        const val ACTION_PN_ARTICLE: Int = 5

        const val ACTION_MMD: Int = 6

        const val ACTION_PN_SETTINGS: Int = 7

        private const val ARROW_LEFT = 0

        private const val ARROW_CENTER = 1

        private const val ARROW_RIGHT = 2

        private const val ARROW_LEFT_BOTTOM = 3

        private const val ARROW_CENTER_BOTTOM = 4

        private const val ARROW_RIGHT_BOTTOM = 5

        private const val RM_ICON_FB = 1

        private const val RM_ICON_X = 2

        private const val RM_ICON_INSTAGRAM = 3

        private const val RM_ICON_SPOTIFY = 4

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

        /**
         * Flags are stored as the strings "1" and "0", not as booleans.
         */
        private const val ON = "1"

        private const val OFF = "0"

        private const val SCHEME_NAME: String = "nombre"

        private const val SCHEME_FEEDURL: String = "feedurl"

        private const val SCHEME_ID: String = "id"

        internal var instance: MainActivity? = null
            private set

        private val MENU_BUTTONS = intArrayOf(
            R.id.btnSecciones, R.id.btnHome, R.id.btnEdicionImpresa, R.id.btnVideos,
            R.id.btnMisTemas, R.id.btnPlaylist, R.id.llAvisos, R.id.llSearchFromSection, R.id.llUtilerias
        )

        /**
         * The timer lives in the companion, so it is shared by all instances and outlives
         * recreate().
         */
        internal var timer: Timer? = null

        private var period: Long = 0

        /**
         * Index 0 holds 0, which matches no module constant. Positions 1–5 map to TR, EI, PLAY,
         * SEARCH and PT, so this order is not the numeric order of the constants.
         */
        val MENU_MODULES = intArrayOf(
            0, MODULE_TR, MODULE_EI, MODULE_PLAY, MODULE_SEARCH,
            MODULE_PT
        )
    }
}
