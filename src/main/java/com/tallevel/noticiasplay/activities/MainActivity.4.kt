package com.tallevel.noticiasplay.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.infostats.InfoStatsVariables
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fragments.PortadaFragment
import com.tallevel.noticiasplay.interfaces.Reloadable
import com.tallevel.noticiasplay.interfaces.ShakeDetector
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.playlists.PlaylistActivity
import com.tallevel.noticiasplay.sharedauto.media.MusicService
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {
    private lateinit var ivSecciones: ImageView
    private lateinit var ivHome: ImageView
    private lateinit var ivEdicionImpresa: ImageView
    private lateinit var ivVideos: ImageView
    private lateinit var ivParaTi: ImageView
    private lateinit var containerButtonsMenu: LinearLayout
    private var buscadorOff: Drawable? = null
    private var buscadorOn: Drawable? = null
    private var paraTiOff: Drawable? = null
    private var paraTiOn: Drawable? = null
    private var launcherOff: Drawable? = null
    private var impresaOff: Drawable? = null
    private var impresaOn: Drawable? = null
    private var videoOff: Drawable? = null
    private var videoOn: Drawable? = null
    private var icHeader: Drawable? = null
    private var colorAccent = 0
    private var colorWhite = 0
    private var colorVideo = 0
    private var sectionsOff: Drawable? = null
    private var sectionsOn: Drawable? = null

    private var lastLevelOnBackstack: String? = null
    private var currentModule = 0
    private var lastModule = 0
    private var sectionsOpen = false

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var rvRightMenu: RecyclerView

    private var mSensorManager: SensorManager? = null
    private var mAccelerometer: Sensor? = null
    private var mShakeDetector: ShakeDetector? = null
    private var mSubTrialDialog: WebviewCierreDialog? = null

    override fun onBackPressed() {
        if (sectionsOpen) {
            sectionsOpen = false
            updateMenuImages()
            updateMenuText(currentModule)
            // Module 4 reloads its main cover page instead of popping, so closing sections there
            // leaves a fresh cover rather than the entry below it.
            if (currentModule == 4) {
                loadPortada(4, getIdPortadaPrincipal(4), null, null)
            } else {
                supportFragmentManager.popBackStack()
            }
        } else {
            // The module is restored before popping so the menu state matches the fragment that
            // comes back.
            setCurrentModule(lastModule)
            // Pop back to the nearest level below the current one that is still on the back stack
            when (lastLevelOnBackstack) {
                "homeQuaternary" -> {
                    updateMenuImages()
                    updateMenuText(currentModule)
                    val mgr = supportFragmentManager
                    // popBackstack returns false when that tag is not on the stack, so each failed
                    // level falls through to the next lower one, ending at homePrimary.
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
                    popBackstack(mgr, "homePrimary")
                }
                "homePrimary" -> finish()
                else -> {}
            }
        }
    }


    /**
     * Every finish() call, including the one from back at the primary level, is routed through
     * quit().
     */
    override fun finish() {
        quit()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Share and FBHelper receive the result before super, so their request codes are handled
        // whatever fragment is showing.
        Share.onActivityResult(requestCode, resultCode, data)
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRightMenuAdapterItemClick(type: Int, content: String, title: String, item: ItemMenuDerecho) {
        // The drawer is closed before the content opens, so the new screen is not hidden behind
        // it.
        drawerLayout.closeDrawer(GravityCompat.END)
        openContent(type, content, title, item)
    }

    private fun onDownloadNewsFinish() {
        val fragment = supportFragmentManager.findFragmentById(R.id.main_frame)
        // Only a fragment in main_frame that implements Reloadable is refreshed; any other
        // fragment keeps its current data.
        if (fragment is Reloadable) {
            fragment.onReload(0)
        }
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    override fun onCredentialsUpdated() {
        setCloseWebViewOnNoCredentials(true)
        updateMenu(applicationContext)
        // A pending trial dialog is dismissed because the new credentials may make it obsolete.
        if (mSubTrialDialog != null) {
            mSubTrialDialog!!.dismiss()
        }
        val authStatus = Cierre.getCredentials(applicationContext).status
        // A null status is passed on as 0.
        val intAuthStatus = authStatus?.toInt() ?: 0
        // A running service gets the status directly; with no instance, it is saved instead.
        if (MusicService.getInstance() != null) {
            MusicService.getInstance()?.updateAuthStatus(intAuthStatus)
        } else {
            MusicService.saveAuthStatus(applicationContext, intAuthStatus)
        }
    }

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
            // menuDerecho must be non-null here; the !! throws otherwise.
            val items: List<ItemMenuDerecho> = Utils.getDataManager(ctx).menuDerecho!!
            setItemsIconDrawable(items)
            rvRightMenu = findViewById(R.id.rv_right_menu)
            val adapter = RightMenuAdapter(ctx, items)
            adapter.setRightMenuAdapterListener(this)
            // The right menu shows its items in three columns.
            rvRightMenu.layoutManager = GridLayoutManager(ctx, 3)
            rvRightMenu.adapter = adapter

            val manager: DataBaseManager = Utils.getDataManager(ctx)
            val swModoTexto = findViewById<SwitchCompat>(R.id.switch_modo_texto)
            // This looks up the same view as swModoTexto, so the click listener and the checked
            // state apply to one switch.
            val btnModoTexto = findViewById<View>(R.id.switch_modo_texto)
            val modoTexto: String? = manager.getConfig(Config.MODO_TEXTO)
            btnModoTexto.setOnClickListener(this)
            // Only the exact value "1" turns the switch on; null or any other value leaves it off.
            swModoTexto.isChecked = "1" == modoTexto

            buildRedesSociales()

            val activity: Activity = this
            findViewById<View>(R.id.tvTalleVel).setOnClickListener { v: View ->
                val url = Utils.getDataManager(v.context).getConfig(
                    Config.URL_PRIVACIDAD
                )
                // The privacy page opens only when a non-empty URL is configured; otherwise the
                // tap does nothing.
                if (!Utilities.isNullorEmpty(url)) {
                    WebviewActivity.openWeb(
                        url!!, activity,
                        getString(R.string.aviso_privacidad), true
                    )
                }
            }
        }
        // The left menu is set up last, after the views and the current module are in place.
        LeftMenu.init(currentModule, this, false)
    }

    private fun inicializaSensores() {
        mSensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        // The accelerometer and shake detector are created only when audio shake is enabled;
        // otherwise both stay null.
        if (Prefs.getAudioShake(applicationContext)) {
            mAccelerometer = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            val activity: Activity = this
            mShakeDetector = ShakeDetector()
            mShakeDetector?.setOnShakeListener(object : ShakeDetector.OnShakeListener {
                // Every shake opens the playlist screen, whatever the shake count.
                override fun onShake(count: Int) {
                    activity.startActivity(Intent(activity, PlaylistActivity::class.java))
                }
            })
        }
    }



    private fun openModulePlay() {
        // Does nothing if module 3 is already showing.
        if (currentModule != 3) {
            sectionsOpen = false
            val dm = Utils.getDataManager(applicationContext)
            val idPortadaPrincipal = getIdPortadaPrincipal(3)
            val seccionLite = dm.getSeccionLite(idPortadaPrincipal)
            if (seccionLite != null) {
                val idPortada = seccionLite.id
                // The cast throws if the section has no feed URL.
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
        colorAccent = ResourcesCompat.getColor(r, R.color.colorAccent, null)
        colorWhite = ResourcesCompat.getColor(r, R.color.white, null)

        //Assets
        //Top Logo: Tiempo Real
        tmp = ResourcesCompat.getDrawable(r, R.drawable.ic_tiemporeal, null)?.mutate()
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
        InfoStatsVariables.setUrlInfoStats3(
            applicationContext,
            Utils.getDataManager(applicationContext).getConfig(Config.URL_INFOSTATS3)
        )
    }

    private inner class MainActivityInitListener : DrawerLayout.DrawerListener {
        override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            // The keyboard is hidden as soon as either drawer starts sliding, so it never stays
            // over an open drawer.
            hiddeKeyboard(this@MainActivity)
        }

        override fun onDrawerOpened(drawerView: View) {}
        override fun onDrawerClosed(drawerView: View) {}
        override fun onDrawerStateChanged(newState: Int) {}
    }

    companion object {
        var instance: MainActivity? = null
    }
}
