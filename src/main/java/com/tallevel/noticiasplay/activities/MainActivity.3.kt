package com.tallevel.noticiasplay.activities

import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.media.Audio
import com.tallevel.grdroid.media.PlaybackService
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.fragments.FototiendaFragment
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.fragments.SearchFragment
import com.tallevel.noticiasplay.objects.ArticuloParcial
import com.tallevel.noticiasplay.playlists.utils.PlaylistPlaybackService
import com.tallevel.noticiasplay.services.NewsBroadcastReceiver
import com.tallevel.noticiasplay.splash.SplashActivity
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import java.net.URLEncoder
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {

    private lateinit var secondaryTitle: TextView
    private lateinit var drawerLayout: DrawerLayout
    private var newsBroadcastReceiver: NewsBroadcastReceiver? = null
    private val lastIvSelected = 0
    private var sectionsOpen = false
    private var currentModule = 0
    private var currentPortada = 0
    private var fromSplash = false
    var indexTutorial = 0
    private var lastLevelOnBackstack: String? = null
    private var menuTextItemsVisible = false
    private var disableClicks = false

    // Guarda el nombre del ultimo nivel en el backstack
    private val mOnBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val count = supportFragmentManager.backStackEntryCount
        if (count > 0) {
            // With an empty backstack the previous name is kept, so btnHome may still compare
            // against a level that was already popped.
            lastLevelOnBackstack = supportFragmentManager.getBackStackEntryAt(count - 1).name
        }
    }

    override fun onResume() {

        // The playlist playback service is stopped every time this activity comes back to the
        // foreground.
        stopService(Intent(this, PlaylistPlaybackService::class.java))

        var fromPN = false
        val extras = intent.extras
        val data = intent.data
        data?.let {
            Log.i(TAG, "Article from deep link")
            fromPN = true
            // Clearing the data makes sure the same deep link is not handled again on the next
            // onResume of this intent.
            intent.data = null
        }

        try {
            // When a deep link is present it takes priority, and the extras are ignored even if
            // they carry a notification.
            if (extras != null && !fromPN) {
                if (extras.getBoolean("intentPn")) {

                    CierreApp.validarAccesoAsync(applicationContext, false)

                    val saveArt = extras.getBoolean("saveArt")
                    val action = extras.getInt("action")
                    val typeArt = extras.getInt("typeArt")
                    val sondeo = extras.getInt("sondeo")
                    val idSec = Utilities.coarseInt(extras.getString("idSec"), 0)
                    val sIdArt = extras.getString("idArtlaunchPlaybackService")
                    val text = extras.getString("notifText")
                    val externalUrl = extras.getString("notifExternalUrl")
                    val idSondeo = extras.getString("idSondeo")
                    val audio: Audio? = extras.getParcelable("audio")
                    if (action == 7) {
                        PushActivity.open(this, "Alertas")
                    } else {
                        // The notification is handled in a fixed order: external URL first, then
                        // audio, then article or poll. Only the first match runs.
                        if (!Utilities.isNullorEmpty(externalUrl)) {
                            WebviewActivity.openWeb(externalUrl!!,
                                    this,
                                    "",
                                    true)
                        } else if (audio != null) {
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

                    intent.putExtra(KEY_OPEN_MODULE, false)
                    // Removing the flag stops the notification action from running again when the
                    // activity resumes with the same intent.
                    intent.removeExtra("intentPn")
                } else if (extras.getInt(KEY_OPEN_EI_SHORTCUT) == 1) {
                    Log.e(TAG, "Carga EI from shortcut!")
                    setCurrentModule(INDEX_MODULE_EI)
                    updateModule(INDEX_MODULE_EI)
                    setModule(INDEX_MODULE_EI)
                    openEdicionImpresa(false, null)
                }

            } else if (fromPN) {
                // Any failure while building the deep link is logged here, and no article is
                // opened.
                try {
                    val dm = Utils.getDataManager(this)
                    val listaURLs = dm.getConfig(Config.URLS_CON_DESC)
                    val urlsConDesc = listaURLs.split(",").toTypedArray()
                    // A link on the comma-separated list is sent to the browser instead of opening
                    // in the app.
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
                                id = Utilities.getParamsFromQueryString(data.toString(), "url")
                                Log.i(TAG, "Url Deeplink: $id")
                                iex.urlArticulo = Utils.buildArticleUrl(this, Utils.DEEPLINK, "", URLEncoder.encode(id!!, Charsets.UTF_8.name()))
                            }
                        } else {
                            Log.i(TAG, "uriDeepLink: " + data)
                            val path = data?.path
                            val query = data?.query
                            // For a path "/a/b" with query "x=1" this gives "/a/b?x=1", which
                            // encoding then turns into "%2Fa%2Fb%3Fx%3D1".
                            var id = path + if (query == null) "" else "?$query"
                            Log.i(TAG, "Url Deeplink: $id")
                            id = URLEncoder.encode(id, Charsets.UTF_8.name())
                            iex.urlArticulo = Utils.buildArticleUrl(this, Utils.DEEPLINK, "", id)
                        }
                        Utils.open(this, iex, null, 0)
                    } else {
                        Log.i(TAG, "forwardToBrowser() url: " + data)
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
        val lastOpen = dm.getConfig(Config.VAL_LAST_OPEN)
        val lastActivity = if (Utilities.isNumeric(lastOpen)) lastOpen.toLong() else System.currentTimeMillis()
        dm.saveConfig(Config.VAL_LAST_OPEN, System.currentTimeMillis().toString() + "", true)

        if (Prefs.getAudioShake(applicationContext)) {
            registerShakeDetector()
        } else {
            unregisterShakeDetector()
        }

        //Checa si se debe de recargar data
        if (!fromSplash) {
            val tstamp = dm.getConfig(Config.TSTAMP_INIT)
            val tstampLastInit = if (Utilities.isNumeric(tstamp)) tstamp.toLong() else 0L

            val vtr = dm.getConfig(Config.VAL_TIME_RESTART)
            // The configured value is in minutes, so "30" gives 1,800,000 ms. Without a numeric
            // value the default is 60000 * 60 * 4 = 14,400,000 ms, which is four hours.
            var intervaloParaRestart: Long = if (Utilities.isNumeric(vtr)) vtr.toLong() * 60000 else 60000 * 60 * 4

            // A reload only happens when more than the interval has passed since the last init. A
            // non-numeric init timestamp counts as 0, so the check always passes and the data is
            // reloaded.
            if (System.currentTimeMillis() - tstampLastInit > intervaloParaRestart) {
                SplashActivity.reloadAppData(this)
            }
        } else {
            CierreApp.validarAccesoAsync(this, false)
        }
        // Only the first resume after the splash skips the reload check. Every later resume
        // applies it.
        fromSplash = false
        val currentFrag = supportFragmentManager.findFragmentById(R.id.main_frame)
        if (currentFrag is PortadaFragment) {
            setOnMenuVisibility(currentFrag.menuListener)
        }
        // This is added on every resume and removed in onPause, so only one registration is active
        // at a time.
        supportFragmentManager.addOnBackStackChangedListener(mOnBackStackChangedListener)

        //Tras una breve espera, reconoce la compra en la tienda si hace falta.
        CoroutineScope(Dispatchers.Main).launch {
            delay(2500)
            acknowledgePurchaseIfNeeded(applicationContext)
        }
        // The superclass resume runs after all of the handling above.
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
        updateMenu(this)

        // This is created in onStart and released in onStop. The pair must stay balanced, because
        // unregistering a receiver that was never registered throws.
        newsBroadcastReceiver = NewsBroadcastReceiver {
            onDownloadNewsFinish()
        }
        val intentFilter = IntentFilter("com.tallevel.noticiasplay.services.NEWS_UPDATED")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the flag limits delivery to broadcasts sent from inside this
            // app.
            registerReceiver(newsBroadcastReceiver, intentFilter, RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(newsBroadcastReceiver, intentFilter)
        }
    }

    override fun onStop() {
        unregisterReceiver(newsBroadcastReceiver)
        newsBroadcastReceiver = null
        super.onStop()
    }

    override fun onPause() {
        unregisterShakeDetector()
        supportFragmentManager.removeOnBackStackChangedListener(mOnBackStackChangedListener)
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_CURRMODULE, currentModule)
        outState.putInt(CURRENT_PORTADA, currentPortada)
        outState.putInt(IMAGEVIEW_SELECTED, lastIvSelected)
        outState.putBoolean(MENU_ITEMS_AVAILABLE, menuTextItemsVisible)
        // This throws if secondaryTitle was never initialized, because it is lateinit.
        outState.putString(SECONDARY_TITLE, secondaryTitle.text.toString())
        outState.putInt(TUTORIAL_CURRENT_POS, indexTutorial)
        outState.putBoolean(OPEN_SECTIONS, sectionsOpen)
        outState.putString(LAST_LEVEL, lastLevelOnBackstack)
        super.onSaveInstanceState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
        // While clicks are disabled, every button in this activity is ignored.
        if (disableClicks) {
            return
        }
        when (v.id) {
            R.id.btnMisTemas -> {
                updateViewsForModulo(INDEX_MODULE_MYTEASER)
                if (!sectionsOpen) {
                    openLeftMenu(v.id)
                }
            }

            R.id.btnSecciones -> {
                openLeftMenu(v.id)
            }

            R.id.btnHome -> {
                // Home is only reloaded when it is not already the last recorded level, which
                // avoids stacking a second copy.
                if (lastLevelOnBackstack != "homePrimary") { //que no haya sido el ultimo nivel en el backstack buscamos en el ultimo sacarte al homePrimary
                    sectionsOpen=false
                    updateViewsForModulo(INDEX_MODULE_HOME)
                    goHome()
                }
            }

            R.id.btnSearchFromSection -> {
                sectionsOpen=false
                //Estando en cualquiera de las secciones, si ya estan abiertas
                val idPort = currentPortada.toString()

                // The active search mode is set to 4 for opinion and 0 for the default search. The
                // fototienda branch leaves it unchanged.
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
                updateModule(INDEX_MODULE_SEARCH)
            }

            R.id.btnAvisos -> {
                val url = Utils.getDataManager(this).getConfig(Config.URL_AVISOS_ICON)
                WebviewActivity.openWeb(url!!,
                        this,
                        true,
                        true)
            }

            R.id.btnPlaylist -> {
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

    companion object {
        lateinit var instance: MainActivity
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
        const val KEY_OPEN_MODULE = "keyOpenModule"
        const val KEY_OPEN_EI_SHORTCUT = "open_ei_shortcut"
        private const val TAG = "MainActivity"
    }
}
