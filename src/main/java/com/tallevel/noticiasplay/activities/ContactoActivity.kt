package com.tallevel.noticiasplay.activities

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LabeledIntent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.FBHelper
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.cierre.WebviewCierreDialog
import com.tallevel.grdroid.cierre.paywall.CloseBehavior
import com.tallevel.grdroid.customwebview.WebviewActivity
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.grshare.Share
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.contact.ui.ContactViewModel
import com.tallevel.noticiasplay.contact.ui.screens.ContactScreen
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Contact activity on top of ParentActivity; it overrides onCredentialsUpdated and
 * getCloseBehavior from that base.
 */
class ContactoActivity : ParentActivity() {
    /**
     * Hosts the Compose tree; assigned in onCreate just before setContent.
     */
    private lateinit var cvContactScreen: ComposeView
    /**
     * Filled from config in onCreate; loadLicencias reads it with !!, so it must be non-null by
     * the time a click arrives.
     */
    private var urlDependencias: String? = null
    /**
     * Filled from config in onCreate; loadAvisoPrivacidad reads it with !!, so it must be non-null
     * by the time a click arrives.
     */
    private var urlPrivacidad: String? = null
    /**
     * Must be assigned before updateBtnServicios runs, because that method writes the subscriber
     * flag and account name into it.
     */
    internal lateinit var viewModel: ContactViewModel

    /**
     * Action codes dispatched by execute; cListener expects a view tag holding one of these values
     * as a decimal string.
     */
    companion object {
        private const val TYPE_SERVICES = 0
        private const val TYPE_ADVERT = 1
        private const val TYPE_HELP = 2
        private const val TYPE_COMMENTS = 3
        private const val TYPE_LETTER = 4
        private const val TYPE_SHARE = 5
        private const val TYPE_PRIVACY = 6
        private const val TYPE_LICENCES = 7

        /**
         * Both click handlers compare the counter with equality after asking the view model to
         * update it, so a toggle fires only when the counter reads exactly this value.
         */
        private const val DEBUG_ACTIVATION = 2
    }

    // Web view para planes de suscripcion
    private var webviewCierreDialog: WebviewCierreDialog? = null

    /**
     * Converts the tag to a string and parses it as Int, so a tag that is missing or not numeric
     * throws instead of dispatching.
     */
    private val cListener = View.OnClickListener { v -> execute(v.tag.toString().toInt()) }

    /**
     * Single dispatch point for all screen actions; a code outside the TYPE_ constants matches no
     * branch and does nothing.
     */
    fun execute(type: Int) {
        val mDbManager = Utils.getDataManager(this)

        when (type) {
            //Servicios para suscriptor
            TYPE_SERVICES -> {
                // Closes any open Cierre alert and web dialog before a new one is shown.
                CierreApp.closeAlertDialog()
                CierreApp.closeWebviewCierreDialog()

                // Shows the subscriber-services URL if the user passes comprobarMostrarSuscriptor,
                // is in trial, or has a non-empty VAL_TICKET; otherwise it shows the
                // access-options URL. The returned dialog is kept so onCredentialsUpdated can
                // dismiss it.
                webviewCierreDialog = if (CierreApp.comprobarMostrarSuscriptor(applicationContext) ||
                    Cierre.isTrial() ||
                    !Utilities.isNullorEmpty(mDbManager.getConfig(Config.VAL_TICKET))
                ) {
                    val urlServiciosSuscriptor = Cierre.getPathServiciosSubscriptor()
                    CierreApp.showCierreDialog(
                        this,
                        urlServiciosSuscriptor!!,
                        false,
                        true,
                        false
                    )
                } else {
                    val urlPlanes = Cierre.getPathAccesoOpciones()
                    CierreApp.showCierreDialog(this, urlPlanes!!, false, false, false)
                }
            }
            //Publicidad
            TYPE_ADVERT -> {
                // The number comes from config; makeCall asks for confirmation before opening the
                // dialer.
                val telPublicidad = mDbManager.getConfig(Config.VAL_TEL_PUBLICIDAD)
                makeCall(telPublicidad)
            }
            //Ayuda
            TYPE_HELP -> {
                val telAyuda = mDbManager.getConfig(Config.VAL_TEL_AYUDA)
                makeCall(telAyuda)
            }
            //Comentarios
            TYPE_COMMENTS,
            //Carta Editor
            TYPE_LETTER -> startEmail(type, mDbManager)
            //Compartir
            TYPE_SHARE -> share()
            //Aviso de privacidad
            TYPE_PRIVACY -> loadAvisoPrivacidad()
            //Licencias
            TYPE_LICENCES -> {
                loadLicencias()
            }
        }
    }

    /**
     * Finds every app that handles a mailto SENDTO intent and builds one ACTION_SEND_MULTIPLE
     * intent pinned to each app. It then shows them in a single chooser. With three apps, the
     * third becomes the chooser's main intent and the first two become initial intents.
     */
    private fun startEmail(type: Int, dbm: DataBaseManager) {
        // The recipient is VAL_CONTACT_EMAIL for TYPE_COMMENTS and VAL_CONTACT_CARTAS for anything
        // else; the same choice is repeated for EXTRA_EMAIL below.
        val to = Uri.fromParts(
            "mailto", dbm.getConfig(
                if (type == TYPE_COMMENTS) Config.VAL_CONTACT_EMAIL else Config.VAL_CONTACT_CARTAS
            ), null
        )
        val emailIntent = Intent(Intent.ACTION_SENDTO, to)

        // Stays empty; it is attached as EXTRA_STREAM on every intent.
        val extraStream = ArrayList<Parcelable>()
        val resolveInfos = packageManager.queryIntentActivities(emailIntent, 0)
        val targetedShareIntents = ArrayList<LabeledIntent>()
        // The empty case stops here with an alert, which also keeps removeAt(size - 1) below from
        // running on an empty list.
        if (resolveInfos.isEmpty()) {
            AlertDialog.Builder(this).setMessage("No se encontraron apps")
                .setPositiveButton("OK", null).show()
        } else {
            for (resInfo in resolveInfos) {
                val intent = Intent(Intent.ACTION_SEND_MULTIPLE)
                // Subject example: type TYPE_COMMENTS gives "Comentarios: " + app name + "
                // Noticias ".
                intent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    (if (type == TYPE_COMMENTS) "Comentarios: " else "Cartas: ") + getString(
                        R.string.app_name_gr
                    ) + " Noticias "
                )
                intent.putExtra(
                    Intent.EXTRA_EMAIL,
                    arrayOf(
                        dbm.getConfig(
                            if (type == TYPE_COMMENTS) Config.VAL_CONTACT_EMAIL else Config.VAL_CONTACT_CARTAS
                        )
                    )
                )
                // The body is device information from InfoGR, built from the app name and "4.0".
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    InfoGR.deviceInformation(getString(R.string.app_name_gr), "4.0")
                )
                intent.putExtra(Intent.EXTRA_STREAM, extraStream)
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // Pins the intent to this resolved activity so the chooser entry opens that app
                // directly.
                intent.setComponent(
                    ComponentName(
                        resInfo.activityInfo.packageName,
                        resInfo.activityInfo.name
                    )
                )
                // The label and icon come from the resolved activity, so each chooser entry shows
                // the mail app's own name.
                val labeledIntent = LabeledIntent(
                    intent,
                    resInfo.activityInfo.packageName,
                    resInfo.loadLabel(packageManager),
                    resInfo.icon
                )
                targetedShareIntents.add(labeledIntent)
            }
            // El ultimo intent es el principal del chooser
            val chooserIntent = Intent.createChooser(
                targetedShareIntents.removeAt(targetedShareIntents.size - 1),
                "Send email..."
            )

            // El resto de los intents se agregan como opciones iniciales
            chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                targetedShareIntents.toTypedArray<LabeledIntent>()
            )

            startActivity(chooserIntent)
        }
    }

    private fun loadAvisoPrivacidad() {
        // Opens the privacy URL read from config in onCreate.
        WebviewActivity.openWeb(urlPrivacidad!!, this, null, true)
    }

    private fun loadLicencias() {
        // Opens the open-source dependencies URL read from config in onCreate.
        WebviewActivity.openWeb(urlDependencias!!, this, null, true)
    }

    /**
     * Asks for confirmation first. On "yes" it sends ACTION_DIAL with a tel: URI, which opens the
     * dialer with the number filled in and does not place the call. If starting it throws, for
     * example because no app handles it, a centered toast reports that there is no phone support.
     */
    private fun makeCall(tel: String) {
        // Captured so the dialog lambdas can use the activity as context.
        val activity = this
        androidx.appcompat.app.AlertDialog.Builder(activity, R.style.callDialogStyle)
            .setMessage(getString(R.string.realizar_llamada))
            .setPositiveButton(this.getString(R.string.si)) { _, _ ->
                try {
                    startActivity(
                        Intent(Intent.ACTION_DIAL).setData(
                            Uri.parse("tel:$tel")
                        )
                    )
                } catch (e: Exception) {
                    Utilities.showCustomToast(
                        activity.getString(R.string.no_soporte_telefonico),
                        1,
                        Utils.TOAST_CENTER, activity
                    )
                }
            }
            .setNegativeButton(this.getString(R.string.no), null)
            .show()
    }

    /**
     * Packs the app's share data into SHARE_* keys and hands the bundle to the Share library. Keys
     * with no value for this screen are set to "" rather than left out.
     */
    private fun share() {
        val mContext = this
        val mDbManager = Utils.getDataManager(mContext)
        val bundle = Bundle()
        bundle.putString("SHARE_TITLE", getString(R.string.app_name_gr))
        bundle.putString("SHARE_RESUME", "")
        bundle.putString(
            "SHARE_CONTENT",
            getString(R.string.share_content) + " " + mDbManager.getConfig(Config.URL_CONCENTRADORA)
        )
        bundle.putString("SHARE_URL", mDbManager.getConfig(Config.URL_PLAYSTORE))
        bundle.putString("SHARE_SHORT", mDbManager.getConfig(Config.URL_CONCENTRADORA))
        bundle.putString("SHARE_ID", "")
        bundle.putString("SHARE_FILE", "")

        bundle.putString("SHARE_APP", getString(R.string.app_name_gr))
        bundle.putString("SHARE_APPURL", Utils.getWebSite(mContext))
        bundle.putString("SHARE_APPDOWN", mDbManager.getConfig(Config.URL_CONCENTRADORA))
        bundle.putString("SHARE_EXTRA3", getString(R.string.app_name_gr))
        bundle.putString("SHARE_GRID", GRID.getStoredGRID(mContext))

        bundle.putString("SHARE_URLMARCA", mDbManager.getConfig(Config.URL_CONCENTRADORA))
        bundle.putString("SHARE_USER", Cierre.getNombreCuenta())
        bundle.putString("SHARE_AUTOR", "")
        bundle.putString("SHARE_IS3FECHA", "")

        // Gets the Share instance from the same configs and keys used in onCreate.
        val configs = Utils.getShareConfigs(mContext)
        val share = Share.getInstance(configs, Utils.getShareKeys(mContext))
        share.share(this, bundle, 9, null, null, null)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(0))
        // Window features must be requested before setContentView, so these two calls stay ahead
        // of it.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        requestWindowFeature(Window.FEATURE_RIGHT_ICON)
        setContentView(R.layout.activity_contacto)

        val mainView = findViewById<View>(android.R.id.content)
        val mContext: Context = this
        val mDbManager = Utils.getDataManager(mContext)

        val configs = Utils.getShareConfigs(mContext)
        Share.getInstance(configs, Utils.getShareKeys(mContext))

        // ViewModelProvider returns the same ContactViewModel across configuration changes of this
        // activity.
        viewModel = ViewModelProvider(this)[ContactViewModel::class.java]
        // Tiene cuenta GR pero no necesariamente suscriptor
        viewModel.updateIsSubscriber(CierreApp.hasGrAccount(mContext))

        // Runs after the line above and may overwrite that subscriber flag with a value based on
        // the subscription state.
        updateBtnServicios()

        cvContactScreen = findViewById(R.id.cv_contact_screen)
        // collectAsState recomposes this block whenever the view-model state changes. The phone
        // numbers are read from the database again on each composition.
        cvContactScreen.setContent {
            val state = viewModel.state.collectAsState()
            val accountName = state.value.accountName
            val isSubscriber = state.value.isSubscriber
            val adsVisible = false
            val advertCall: String = mDbManager.getConfig(Config.VAL_TEL_PUBLICIDAD)
            val helpCall: String = mDbManager.getConfig(Config.VAL_TEL_AYUDA)
            val appVersion = "${getString(R.string.app_name_gr)} 4.0"
            ContactScreen(
                accountName = accountName,
                isSubscriber = isSubscriber,
                isConnectedWithGoogle = adsVisible,
                advertPhoneNumber = advertCall,
                helpPhoneNumber = helpCall,
                textPlaza = appVersion,
                onClickSubscriberServices = { execute(TYPE_SERVICES) },
                onClickDisconnectGoogle = { SwGHelper.signOut(this@ContactoActivity) },
                onClickSendComments = { execute(TYPE_COMMENTS) },
                onClickSendLetter = { execute(TYPE_LETTER) },
                onClickRecommendApp = { execute(TYPE_SHARE) },
                onClickAppVersion = {
                    viewModel.updateDebugClickCounter()
                    if (state.value.debugClickCounter == DEBUG_ACTIVATION) {
                        val appContext = applicationContext
                        val dbm = Utils.getDataManager(appContext)
                        // The value "1", in any case, counts as on. The opposite value is saved,
                        // and the toast describes the new state.
                        val isDebugOn = "1".equals(dbm.getConfig(Config.VAL_DEBUG_MODE), ignoreCase = true)
                        dbm.saveConfig(Config.VAL_DEBUG_MODE, if (isDebugOn) "0" else "1", true)
                        Utilities.showCustomToast(
                            if (!isDebugOn) {
                                getString(R.string.modo_debug_activo)
                            } else {
                                getString(R.string.modo_debug_inactivo)
                            },
                            1, Utils.TOAST_CENTER, this@ContactoActivity
                        )
                        // Set to "1" on every toggle, whether debug was turned on or off.
                        dbm.saveConfig(Config.VAL_START_AS_DEBUG, "1", true)
                    }
                },
                onClickCopyright = {
                    viewModel.updateAdDebugClickCounter()
                    if (state.value.adDebugClickCounter == DEBUG_ACTIVATION) {
                        val appContext = applicationContext
                        // An int preference equal to 1 counts as on. The toast announces the new
                        // state, then the preference is flipped.
                        val isDebugOn = 1 == GRPreferences.getIntProperty(appContext, "AdsLabelEnabled")
                        Utilities.showCustomToast(
                            if (!isDebugOn) {
                                getString(R.string.modo_debug_ads_activo)
                            } else {
                                getString(R.string.modo_debug_ads_inactivo)
                            },
                            1, Utils.TOAST_CENTER, this@ContactoActivity
                        )
                        if (!isDebugOn) {
                            GRPreferences.setIntProperty(appContext, "AdsLabelEnabled", 1)
                        } else {
                            GRPreferences.setIntProperty(appContext, "AdsLabelEnabled", 0)
                        }
                    }
                },
                onClickPrivacyNotice = { execute(TYPE_PRIVACY) },
                onClickPhoneNumber = { id ->
                    when (id) {
                        1 -> execute(TYPE_ADVERT)
                        2 -> execute(TYPE_HELP)
                    }
                }
            )
        }

        urlPrivacidad = mDbManager.getConfig(Config.URL_PRIVACIDAD)
        urlDependencias = mDbManager.getConfig(Config.URL_DEPENDENCIAS_OPENSOURCE)

        // Siempre cerramos los dialogs
        CierreApp.closeAlertDialog()

        // Recuperamos el titulo
        val data = intent.extras
        // The title is null when the launching intent has no "title" extra.
        val title = data?.getString("title")

        // Titulo de la Actividad
        val tvTitle = findViewById<TextView>(R.id.title)
        tvTitle.text = title
        // Atras
        findViewById<View>(R.id.back).setOnClickListener {
            // Siempre cerramos los dialogs
            CierreApp.closeAlertDialog()
            finish()
        }

        // Applies system-bar insets as padding. The toolbar takes the top and side insets and
        // keeps its own bottom padding. The Compose view takes the side and bottom insets and
        // keeps its own top padding. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(mainView) { v, insets ->
            // Padding para status bar
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())

            val toolbar = v.findViewById<Toolbar>(R.id.toolbar)
            toolbar.setPadding(systemBars.left, systemBars.top, systemBars.right, toolbar.paddingBottom)
            // Padding para navigation bar
            val contactScreen = v.findViewById<ComposeView>(R.id.cv_contact_screen)
            contactScreen.setPadding(systemBars.left, contactScreen.paddingTop, systemBars.right, systemBars.bottom)

            insets
        }
    }

    /**
     * Closes both Cierre dialogs before the activity stops.
     */
    override fun onStop() {
        CierreApp.closeAlertDialog()
        CierreApp.closeWebviewCierreDialog()
        super.onStop()
    }

    /**
     * Dismisses the subscription dialog if execute opened one, then refreshes the account text for
     * the new credentials.
     */
    override fun onCredentialsUpdated() {
        Log.i("ParentActivity", "onCredentialsUpdated() " + webviewCierreDialog)
        if (webviewCierreDialog != null) {
            webviewCierreDialog?.dismiss()
        }
        updateBtnServicios()
    }

    /**
     * Maps the Google sign-in, sign-out and subscribe button ids to SwGHelper calls; other ids are
     * ignored.
     */
    private val cSignInListener = View.OnClickListener { v ->
        when (v.id) {
            R.id.sign_in_button -> SwGHelper.signIn(this)
            R.id.sign_out_google_button -> SwGHelper.signOut(this)
            R.id.btn_swg -> SwGHelper.subscribe(this, Cierre.getProductIdsSwg())
        }
    }

    /**
     * Reloads subscription data, then takes the first case that matches. A subscriber gets the
     * trimmed account name. A trial user gets a trial label. Otherwise, app state 0 sets the
     * subscriber flag from hasGrAccount, and any other state shows the connect text and schedules
     * a Google sign-out.
     */
    private fun updateBtnServicios() {
        val context = applicationContext
        Cierre.recuperarDatosSuscripcion(context)

        val isSuscriptor = CierreApp.comprobarMostrarSuscriptor(context)
        if (isSuscriptor) {
            viewModel.updateIsSubscriber(true)
            val nombreCuenta = Cierre.getNombreCuenta()
            viewModel.updateAccountName(eliminaIdCuenta(nombreCuenta!!))
        } else if (Cierre.isTrial()) {
            if ("-1" != Cierre.getDiasTrial()) {
                // Example: getDiasTrial "1" gives "Prueba 1 Día" and "5" gives "Prueba 5 Días";
                // "-1" falls to the prueba_gratis string instead.
                val texto = "Prueba ${Cierre.getDiasTrial()} Día${if ("1" == Cierre.getDiasTrial()) "" else "s"}"
                viewModel.updateAccountName(texto)
            } else {
                viewModel.updateAccountName(getString(R.string.prueba_gratis))
            }
        } else {
            if (Cierre.getEstadoApp() == 0) {
                viewModel.updateIsSubscriber(CierreApp.hasGrAccount(this))
            } else {
                // Cierra la sesion de Google y borra el token tras una breve espera
                CoroutineScope(Dispatchers.Main).launch {
                    delay(1100)
                    SwGHelper.signOut(this@ContactoActivity)
                    Cierre.deleteTokenApp(this@ContactoActivity)
                }

                // The connect label is set right away, before the delayed sign-out runs.
                val texto = getString(R.string.conectar)
                viewModel.updateAccountName(texto)
            }
        }
    }

    /**
     * Passes every result to Share and then FBHelper before the base class handles it.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Call the 'activityResult' function on the Share instance
        Share.onActivityResult(requestCode, resultCode, data)
        // Call the 'activityResult' function on the FB instance
        FBHelper.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Obtiene el id de acceso al servicio
     * Recupera la subcadena antes de "_" (txt_test_1672331she_api)
     * @param idSuscriptor identificador de cuenta de GR
     * @return id parcial
     */
    private fun eliminaIdCuenta(idSuscriptor: String): String {
        // Example: "abc_def_1" becomes "abc". A name with no underscore is returned unchanged, and
        // "_abc" becomes the empty string.
        var accountIdPartial = idSuscriptor
        try {
            if (accountIdPartial.contains("_")) {
                val parts = accountIdPartial.split("_")
                accountIdPartial = parts[0]
            }
        } catch (e: Exception) {
            Log.e("ParentActivity", "eliminaIdCuenta() " + e.message)
        }

        return accountIdPartial
    }

    override fun getCloseBehavior(): CloseBehavior {
        return CloseBehavior.build(2)
    }

    /**
     * Pointer capture changes are ignored.
     */
    override fun onPointerCaptureChanged(hasCapture: Boolean) {}
}
