package com.tallevel.noticiasplay.activities

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Color
import android.graphics.drawable.Icon
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.UrlQuerySanitizer
import android.os.Build
import android.text.Layout
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.fragment.app.DialogFragment
import com.github.amlcurran.showcaseview.ShowcaseView
import com.github.amlcurran.showcaseview.targets.ViewTarget
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.customwebview.WebviewDialog
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.interfaces.ShakeDetector
import com.tallevel.noticiasplay.loMasVisto.ui.LoMasVistoActivity2
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.objects.SeccionLite
import com.tallevel.noticiasplay.sondeos.ui.dialogs.SondeosDialogo
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {
    private var currentPortada = 0
    private var disableClicks = false

    private var mAccelerometer: Sensor? = null
    private var mSensorManager: SensorManager? = null
    private var mShakeDetector: ShakeDetector? = null

    private var showcaseView: ShowcaseView? = null
    private var systemBarsInsets: Insets? = null
    internal var indexTutorial = 0

    private fun showTutorial(position: Int) {
        // Only visible menu buttons take part, so a tutorial position is an index into this
        // filtered list rather than into MENU_BUTTONS. If a button is hidden, every later step
        // moves down one.
        val menuButtons = MENU_BUTTONS.filter { findViewById<View>(it).visibility == View.VISIBLE }
        val tutorialTest = Utils.getDataManager(this).tutorial

        val tutorial = tutorialTest!!.firstOrNull { it.id == position }

        if (!Utils.isNullorEmptyList(tutorialTest)) {
            disableClicks = true
            hideToolbarOnScroll(false)
            indexTutorial = if (position != -1) position else 0

            // This transparent button replaces the library's end button, so the tutorial's own
            // close and arrow buttons are the only visible controls.
            val buttonCloseTutorial = Button(this)
            buttonCloseTutorial.setBackgroundColor(Color.TRANSPARENT)
            // Phones in landscape get a separate theme. Tablets always use CustomShowcaseTheme2.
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

            // The showcase is padded by the system bar insets so the title and buttons stay clear
            // of the status and navigation bars. This happens only once the insets are known, and
            // horizontal padding is left as it is.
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
            // The close button's layout params must be RelativeLayout.LayoutParams, or this cast
            // throws.
            showcase.setButtonPosition(btnClose.layoutParams as RelativeLayout.LayoutParams)


            val btnArrow = buildTutorialButton(R.drawable.ic_arrow_right, false).apply {
                id = 6849641
            }


            showcase.addView(btnClose, btnClose.layoutParams )
            showcase.addView(btnArrow, btnArrow.layoutParams )


            val indicator = buildTutorialDots(showcase)
            // The dots and arrow are set to the starting index before any tap, so a tutorial
            // opened mid-way shows the right step.
            setStepperPosition(indicator)
            showcase.addView(indicator)
            updateTutorialDot(indicator, indexTutorial)
            updateArrowTutorial(showcase, indexTutorial)

            // Each tap moves to the next visible menu button. Passing the last one closes the
            // tutorial. Steps 1 to 4 also switch the main module through MENU_MODULES, and step 0
            // does not. Each step's text is the tutorial entry whose id equals the step index.
            btnArrow.setOnClickListener {
                indexTutorial++
                if (indexTutorial >= menuButtons.size) {
                    dismissTutorial(showcase)
                } else if (indexTutorial >= 0) {
                    val sc = tutorialTest.firstOrNull { it.id == indexTutorial }
                    showcase.setContentTitle(Utilities.fromHtml("<br>${sc?.titulo}"))
                    showcase.setContentText(Utilities.fromHtml(sc?.texto))
                    showcase.setShowcase(ViewTarget(findViewById(menuButtons[indexTutorial])), false)

                    when (indexTutorial) {
                        1,2,3,4 -> {updateModule(MENU_MODULES[indexTutorial])}
                    }
                    updateTutorialDot(indicator, indexTutorial)
                    updateArrowTutorial(showcase, indexTutorial)
                }
            }
            showcase.overrideButtonClick { dismissTutorial(showcase) }

            showcase.setOnTouchListener(TutorialTouchListener(this, this, menuButtons, showcase, tutorialTest, indicator))
        }
    }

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
        // Both the Infostats and the Cxense hit are sent only when the section has a canonical
        // URL. Otherwise nothing is sent and the section name is logged as an error.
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

    private fun createDynamicShortcut(){
        // ShortcutManager exists from API 25 (N_MR1), so older devices get no dynamic shortcuts.
        if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1){
            return
        }
        val shortcutManager: ShortcutManager? = getSystemService(ShortcutManager::class.java)

        // Shortcuts are built only while none are published. An existing set is never rebuilt
        // here, so changes to the sections will not reach shortcuts that are already published.
        if (shortcutManager != null && shortcutManager.dynamicShortcuts.size == 0) {
            Log.i("SHORTCUTS", "Creating shortcuts")
            val dynamicShortcuts = mutableListOf<ShortcutInfo>()

            // LO MAS VISTO
            val loMasVistoSeccion = Utils.getDataManager(this).getSeccion(getString(R.string.lo_mas_visto))
            if (!Utilities.isNullorEmpty(loMasVistoSeccion.feedUrl)) {
                val loMasVisto = Intent(this, LoMasVistoActivity2::class.java)
                loMasVisto.action = Intent.ACTION_VIEW
                // Both this shortcut and the latest-news shortcut open LoMasVistoActivity2, and
                // only the section extras set in getShortcutLMV_LU tell them apart.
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
                // Only the first right-menu item whose title contains the weather label and that
                // has content becomes a shortcut. The break stops any further matches.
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
            // This replaces the whole dynamic set with the list in this order: most viewed,
            // latest, weather, printed edition. The printed-edition shortcut is always added, and
            // the other three only when their data is present.
            shortcutManager.dynamicShortcuts = dynamicShortcuts
        } else {
            Log.i("SHORTCUTS", "There are shortcuts published")
        }
    }

    /**
     * This adds the section extras to the caller's intent, so the intent passed in is changed. The
     * name is cast to String, which throws if it is null.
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

    fun sendInfostatsSeccion(context: Context?, idSeccion: Int) {
        val seccion: Seccion? = Utils.getDataManager(context).getSeccionInfostats(idSeccion)
        // Nothing is sent unless the section exists and has a name. Both Infostats fields are cast
        // to String, which throws if either is null.
        if (seccion != null) {
            if (seccion.nombre != null) {
                val iS3FP = seccion.infostatsIdfp as String
                val iS3IdFP = seccion.infostatsFechapub as String
                Log.i(
                    "MainActivity",
                    "GRCXense sendInfostatsSeccion/*-----------------------------------*"
                )
                Log.i(
                    "MainActivity",
                    "GRCXense MainActivity sendInfostatsSeccion() iS3FP: " + iS3FP + " iS3IdFP " + iS3IdFP + " seccion.getUrlCanonica()" + seccion.urlCanonica
                )
                Utils.sendInfostats(
                    this, "45", iS3FP, iS3IdFP,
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

    fun registerShakeDetector() {
        // Sensors are set up on the first call. If no sensor manager is set after that,
        // registering does nothing.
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
        // This does nothing if the sensors were never set up.
        mSensorManager?.unregisterListener(mShakeDetector)
    }

    fun openSondeos(preselectSondeo: String?) {
        // open dialog fragment
        val sondeosDialog: DialogFragment = SondeosDialogo.newInstance(preselectSondeo)
        sondeosDialog.show(supportFragmentManager, "Sondeos")
    }

    override fun openContent(
        type: Int,
        packageToLoad: String,
        title: String?,
        item: ItemMenuDerecho?
    ) {
        when (type) {
            // The class name comes from the right-menu content. A wrong name is logged and the tap
            // is ignored rather than crashing.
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

            // The same string is used as the fragment class, tag and back-stack name.
            2 -> loadFragment(
                packageToLoad,
                R.id.main_frame,
                packageToLoad,
                true,
                packageToLoad
            )

            3 -> {
                // The empty string means no poll is preselected.
                openSondeos("")
            }

            4 -> {
                val uri = UrlQuerySanitizer(packageToLoad)
                // A query parameter openModal=1 opens the URL in a dialog over the current screen.
                // Any other URL opens a full web activity.
                if (uri.hasParameter("openModal") && uri.getValue("openModal") == "1") {
                    val fm = supportFragmentManager
                    val transaction = fm.beginTransaction()
                    // The dialog is shown through a back-stack transaction, so Back removes it.
                    transaction.addToBackStack(WebviewDialog.TAG)
                    val dialog = WebviewDialog.newInstance(packageToLoad) as DialogFragment
                    dialog.show(transaction, WebviewDialog.TAG)
                } else {
                    val expModuleId = if (item != null) item.expModuleId else ""
                    // With no menu item, the expandable module opens by default.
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
            7, 9 -> {
                val intent = Intent(this, LoMasVistoActivity2::class.java)
                intent.putExtra("title", title)
                intent.putExtra("url", packageToLoad)
                // Types 7 and 9 open the same list screen, and only type 9 marks it as coming from
                // a widget.
                if (type == 9)
                    intent.putExtra("widget", true)
                intent.putExtra("expContentId", item?.expModuleId)
                intent.putExtra("expOpenByDef", item?.expOpenByDef)
                startActivity(intent)
            }
            8 -> {
                // Going home also clears the back button and secondary title, then restarts the
                // tutorial at its first step.
                goHome()
                findViewById<View>(R.id.back).visibility = View.GONE
                findViewById<TextView>(R.id.secondary_title).text = ""
                showTutorial(0)
            }
        }
    }
}
