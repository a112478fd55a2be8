package com.tallevel.noticiasplay.activities

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Xml
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import coil.Coil
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.adapters.RightMenuAdapter
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.fragments.EdicionImpresaFragment
import com.tallevel.noticiasplay.nav.LeftMenu
import com.tallevel.noticiasplay.objects.AlertasConfig
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.ItemMenuDerecho
import com.tallevel.noticiasplay.objects.RedSocial
import com.tallevel.noticiasplay.parser.AlertasConfigContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class MainActivity : ParentActivity(), View.OnClickListener, RightMenuAdapter.RightMenuListener {

    private var currentModule = 0
    var indexTutorial: Int = 0
    private var lastLevelOnBackstack: String = ""
    private var sectionsOpen = false
    private var menuTextItemsVisible = false
    private var currentPortada = 0
    private var alertConfig: AlertasConfig? = null

    private var colorVideo = 0
    private var colorAccent = 0
    private var colorWhite = 0

    private lateinit var secondaryTitle: TextView

    // Menu lateral izq
    private lateinit var ivHome: ImageView
    private lateinit var ivEdicionImpresa: ImageView
    private lateinit var ivVideos: ImageView
    private lateinit var ivParaTi: ImageView
    private lateinit var ivSecciones: ImageView

    private var icHeader: Drawable? = null
    private var launcherOff: Drawable? = null
    private var impresaOff: Drawable? = null
    private var sectionsOn: Drawable? = null
    private var sectionsOff: Drawable? = null
    private var paraTiOff: Drawable? = null
    private var paraTiOn: Drawable? = null
    private var videoOff: Drawable? = null
    private var videoOn: Drawable? = null
    private var impresaOn: Drawable? = null

    private lateinit var oclRedesSociales: View.OnClickListener
    private lateinit var alertConfigListener: DownloadListener

    private fun getParameter(uriDeepLink: String, param: String): String {
        // Everything up to and including the first "//" is dropped. Without "//", indexOf gives
        // -1, so the cut starts at index 1.
        val url = uriDeepLink.substring(uriDeepLink.indexOf("//") + 2)
        val tokens = url.split("&".toRegex()).toTypedArray()
        var token = ""
        for (tok in tokens) {
            if (tok.contains(param)) {
                token = tok
            }
        }
        return token.substring(token.indexOf("=") + 1)
    }

    /**
     * Always returns a query string starting with "?url=", or "" after a logged failure.
     */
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
        // Saved state wins over intent extras. With neither, the fields keep their defaults and
        // currentModule stays 0.
        if (savedInstanceState != null) {
            // Recupera datos de bundle
            setCurrentModule(savedInstanceState.getInt("currModule"))
            currentPortada = savedInstanceState.getInt("currPortada")
            menuTextItemsVisible = savedInstanceState.getBoolean("MENU_ITEMS_AVAILABLE")
            secondaryTitle.text = savedInstanceState.getString("secondaryTitle")
            indexTutorial = savedInstanceState.getInt("tutorialPosition")
            sectionsOpen = savedInstanceState.getBoolean("openSections")
            // The "" default keeps this non-null when the key is absent.
            lastLevelOnBackstack = savedInstanceState.getString("lastlevel","")

            // -1 means no tutorial was showing, so none is reopened.
            if (indexTutorial != -1) {
                showTutorial(indexTutorial)
            }

        } else if(extras != null){
            // Valores por defecto
            setCurrentModule(1)
            // Extras only set first-launch defaults: module 1 with menu texts visible.
            menuTextItemsVisible = true
            secondaryTitle.text = ""

        } else { Log.e("MainActivity", "restoreData(): all bundles null") }
    }

    fun setSecondaryTitleToolbar(title: String?) {
        secondaryTitle.text = title
        // Only null hides the title. An empty string leaves it visible.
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
        // The module is set first because updateMenuImages and updateMenuText read currentModule.
        setCurrentModule(module)
        updateMenuImages()
        updateMenuText(currentModule)
        val main = this
        val dm = Utils.getDataManager(main)
        
        val listaMenu: List<CategoriaSeccion>? = when {
            currentModule == 1 -> dm.getListCategoriaSeccionLite(1, -1)
            // The print-edition menu depends on the stored edition date and on whether that
            // edition is today's.
            currentModule == 2 -> dm.getListCategoriaSeccionEI(dm.getConfig(Config.VAL_EI_FECHA_EDICION), EdicionImpresaFragment.isToday())
            currentModule == 3 -> dm.getListCategoriaSeccionLite(2, -1)
            currentModule == 4 -> dm.getListCategoriaSeccionLite(4, -1)
            // Modules 7 and 8 have no left-menu list. For them, and for unknown modules, LeftMenu
            // keeps its previous data.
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
        // While sections are open, no module icon shows its "on" state. Only the sections icon
        // does.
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
        // Reselecting the active module does nothing, so the left menu is not reloaded.
        if (currentModule != module) {
            setModule(module)
        }
    }

    /**
     * Actualiza los texto del menu
     */
    private fun updateMenuText(module: Int) {
        // All items are reset to white first so that at most one stays highlighted.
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
                    // Videos are highlighted with their own colour rather than the accent.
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
            // With sections open, the section label is cleared and no module is highlighted.
            findViewById<TextView>(R.id.tvSecciones).text = ""
        }
    }

    /**
     * Asigna los iconos a los items del menú lateral derecho.
     *
     */
    private fun setItemsIconDrawable(items :MutableList<ItemMenuDerecho>) {
        for (i in items.indices) {
            items[i].iconDrawable = getItemDrawable(items[i].idIcon)
        }
    }

    /**
     * Habilita/desabilita las alertas.
     *
     */
    private fun enableAlerts(enablePlay:Boolean) {
        // Does nothing until requestAlertConfig has created alertConfig. It may still hold
        // unfilled values until the download listener runs.
        if(alertConfig != null) {
            if(alertConfig!!.isTimeValid) {
                val main = this
                val dataManager = Utils.getDataManager(main)
                val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_CPA)
                val idApp = dataManager.getConfig(Config.PN_ID_APP)
                val idPlaza = dataManager.getConfig(Config.PN_ID_PLAZA)
                val idvisor = dataManager.getConfig(Config.PN_ID_DISP)
                // The sound flag travels as "1" or "0" to the service and is stored locally as 1
                // or 0 afterwards.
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
        val main = this
        val dataManager = Utils.getDataManager(main)
        val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_OAC)
        val idApp = dataManager.getConfig(Config.PN_ID_APP)
        val idVisor = dataManager.getConfig(Config.PN_ID_DISP)
        // Without a registered device id, no request is made and alertConfig keeps its previous
        // value.
        if(!Utilities.isNullorEmpty(idVisor)) {
            val params = Net.buildContentValues("idDispositivo", idVisor, "idAplicacion", idApp)
            // A fresh object is created per request. The content handler fills it while the XML is
            // parsed.
            alertConfig = AlertasConfig()
            Net.downloadXML(url, Xml.Encoding.UTF_8, AlertasConfigContentHandler(alertConfig!!), params, InfoGR.getUserAgent(main), alertConfigListener)
        } else {
            Log.e("MainActivity", "requestAlertConfig(): id Dispositivo no registrado.")
        }
    }

    /**
     * Fills at most six buttons, in list order. Buttons beyond the list size keep their current
     * visibility.
     */
    private fun buildRedesSociales(){
        val btnRedId = intArrayOf(R.id.btnRed1, R.id.btnRed2, R.id.btnRed3, R.id.btnRed4, R.id.btnRed5, R.id.btnRed6)
         val context: Context = this

        val redesSociales: List<RedSocial> = Utils.getDataManager(context).redesSociales
        var numBtns = 0
        for (i in redesSociales.indices) {
            // numBtns always equals i here, so index i is valid for btnRedId.
            if (numBtns < btnRedId.size) {
                // An idIcon of 0 means the icon comes from the iconografia URL. It is decoded as
                // SVG and loaded asynchronously by Coil into the view.
                if(redesSociales[i].idIcon == 0 ){
                    val imageView = findViewById<ImageView>(btnRedId[i])
                    val url = redesSociales[i].iconografia

                    val decoder = ImageRequest.Builder(imageView.context)
                        .data(url)
                        .target(imageView)
                        .decoderFactory { result, options, _ -> SvgDecoder(result.source, options)
                        }

                    Coil.imageLoader(imageView.context).enqueue(decoder.build())

                } else {
                    findViewById<ImageView>(btnRedId[i]).setImageDrawable(getIconById(redesSociales[i].idIcon))
                }
                // The click listener reads the RedSocial back from the tag.
                findViewById<View>(btnRedId[i]).tag = redesSociales[i]
                findViewById<View>(btnRedId[i]).setOnClickListener(oclRedesSociales)
                findViewById<View>(btnRedId[i]).visibility = View.VISIBLE
                numBtns++
            }
        }
    }

    /**
     * Ids 1 to 4 map to bundled vectors. Any other id returns null, which clears the button image.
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

}
