/*
 * Runs the splash-screen startup through one shared AppStartup instance. It sets up libraries,
 * notification channels and the notification permission, downloads remote configuration through
 * ConfigDownloader, and waits for StartupAds before opening MainActivity. Progress is kept by
 * adding STATUS values into status and comparing that sum with requiredStatus, which depends on
 * the Android version and on whether an ad became ready. The permission launcher, the alerts
 * dialog, the ad listener and the config callback each add their flag and call notifyStatusChange,
 * which moves on to openMain once the threshold is reached. If configs cannot be fetched,
 * canGoOffline shows a retry, offline or close box and may open the app with stored data.
 */
package com.tallevel.noticiasplay.splash

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.security.ProviderInstaller
import com.google.firebase.Firebase
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.messaging
import com.tallevel.grdroid.GRDroid
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.infostats.GRCxense
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.fcm.PushNotification
import com.tallevel.noticiasplay.interfaces.DialogResponseListener
import com.tallevel.noticiasplay.objects.CategoriaSeccion
import com.tallevel.noticiasplay.objects.MensajeInicio
import com.tallevel.noticiasplay.objects.Seccion
import com.tallevel.noticiasplay.parser.CategoriaSeccionParser
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.ExtrasHandler
import com.tallevel.noticiasplay.utilities.Migrations
import com.tallevel.noticiasplay.utilities.PermissionUtil
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.views.DialogMensajeInicio
import java.io.File
import java.util.ArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the mutable startup state, so callers reach it through getInstance and start a new run
 * only after destroy has cleared the previous instance.
 */
class AppStartup {

    val permission = PermissionUtil.Permission (
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        REQUEST_CODE_PERMISOS
    )

    /**
     * Created once on the first start and kept for later start calls on the same instance, unlike
     * startupAds and configDownloader, which are rebuilt on every start.
     */
    lateinit var dbm:DataBaseManager

    lateinit var startupAds: StartupAds
    lateinit var configDownloader: ConfigDownloader

    /**
     * Running sum of STATUS values added by the callbacks; it only grows until the instance is
     * dropped.
     */
    var status: Int = 0
    /**
     * Worked sum on API 33 and above: 0x0002 + 0x0020 + 0x0040 = 98, so the configs, the alerts
     * dialog and the permission answer must all arrive; below API 33 only configs are required
     * (32).
     */
    var requiredStatus: Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            STATUS.PERMISSIONS_RESOLVED.value +
            STATUS.CONFIGS_LOADED.value +
            STATUS.ALERT_DIALOG_SHOWN.value
        } else {
            STATUS.CONFIGS_LOADED.value
        }

    /**
     * Read by openMain: while false, MainActivity is not started even after the status threshold
     * is met.
     */
    var foreground = true

    /**
     * Set once the threshold is met, so a later notifyStatusChange call clears the singleton
     * instead of opening MainActivity a second time.
     */
    var endSplash: Boolean = false
    var shouldOpenMain: Boolean = false
    /**
     * When true, no offline box, version label or activity finish is shown; openMain also skips
     * starting MainActivity.
     */
    var silentMode: Boolean = false

    //region @PROPIEDADES
    var portadaIdSeccion: Int = 0
    /**
     * Filled by preloadPortada from the downloaded section lists and passed to MainActivity as
     * extras; they keep their defaults of 0 and empty when the downloads give nothing.
     */
    var portadaUrlSeccion: String = ""
    var programaIdSeccion: Int = 0
    var programaUrlSeccion: String = ""
    //endregion


    private var requestNotificationsPermissionLauncher: ActivityResultLauncher<String>? = null

    /**
     * Must be called before start, and early enough in the activity lifecycle to register for a
     * result; processPermissions launches it with ?. so the request is skipped while it is null.
     */
    fun initNotificationsPermissionLauncher(context: AppCompatActivity) {
        // The callback runs whether the user grants or denies, so the startup is never blocked on
        // the answer.
        requestNotificationsPermissionLauncher = context.registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean ->
            if (isGranted) {
                PushNotification.sendAlertsOnNotification(context)
            }

            // Adds the permission bit that the API 33 threshold needs; the alerts dialog adds its
            // own bit separately when it is dismissed.
            status += STATUS.PERMISSIONS_RESOLVED.value
            notifyStatusChange(context)
        }
    }

    companion object {
        const val TAG = "AppStartup"
        /**
         * Shared instance used by getInstance; destroy resets it so the next getInstance starts
         * with status back at zero.
         */
        var self: AppStartup? = null
        private const val REQUEST_CODE_PERMISOS = 123

        /**
         * Lazily creates the instance; it is not synchronized, so it is meant to be called from
         * the main thread.
         */
        fun getInstance(): AppStartup {
                if(self == null)
                    self = AppStartup()
                return self as AppStartup
            }

        private fun destroy() {
            self = null
        }

        /**
         * Each value is a separate power of two, so adding distinct steps gives a unique sum;
         * notifyStatusChange compares that sum with >= rather than testing individual bits.
         */
        enum class STATUS(val value:Int) {
            PERMISSIONS_REQUESTED(0x0001),
            PERMISSIONS_RESOLVED(0x0002), // denied or accepted, just move forward
            AD_REQUESTED(0x0004),
            AD_READY(0x0008),
            CONFIGS_REQUESTED(0x0010),
            CONFIGS_LOADED(0x0020),
            ALERT_DIALOG_SHOWN(0x0040),
        }
    }

    /**
     * The order matters: configDownloader is built before checkDebugStart reads its urlConfig, and
     * the listeners are attached before getConfig is called so its callbacks find them set.
     */
    fun start(context: Activity, silent: Boolean = false) {

        Log.d(TAG, "start $silent")

        // Sets up the HTTP cache in a subfolder of the app cache directory before any download
        // starts.
        HttpClient.setUpCache(File(context.cacheDir.path, "ok_http"))
        silentMode = silent

        if(!this::dbm.isInitialized) {
            dbm = Utils.getDataManager(context)
        }

        startupAds = StartupAds(dbm, silent)
        configDownloader = ConfigDownloader(context, dbm, startupAds, silent)

        // update security provider, no callback required
        try {
            // Failures are only logged, so a device without an updatable security provider still
            // continues the startup.
            ProviderInstaller.installIfNeeded(context)

        } catch (e: Exception) {
            Log.e(TAG, "Exception installing certificates update ${e.message}")

        }

        val ctx: Context = context
        // These library and preference calls use ids from string resources and must run before
        // notifications and FCM use the default channel name.
        GRPreferences.setEsquemaId(ctx, context.resources.getString(R.string.idPlaza), context.resources.getString(R.string.idEsquema))
        GRDroid.libreriaCompleta(ctx, context.resources.getString(R.string.idgrupo), "4.0",
            context.resources.getString(R.string.app_name_gr), context.resources.getString(R.string.idPlaza),
            context.resources.getString(R.string.grcidcom), context.resources.getString(R.string.grcidelem))
        GRPreferences.setDefaultChannel(ctx, "breaking_news")

        // processPermissions may add status flags and call notifyStatusChange right away; that is
        // harmless before configs load because the threshold still requires CONFIGS_LOADED.
        checkDebugStart(context)
        processPermissions(context)
        cleanOldFiles(context)
        FirebaseApp.initializeApp(ctx)
        initializeNotifications(context)
        ExtrasHandler.clear(ctx)

        // When an ad becomes ready the threshold is raised to include AD_READY. Example on API 33:
        // 8 + 98 = 106, so splash waits for the ad as well as configs, dialog and permission.
        startupAds.adUpdateListener = StartupAds.AdUpdateListener {
            Log.i(TAG, "StartupAds.AdUpdateListener()")
            requiredStatus =
                STATUS.AD_READY.value +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    STATUS.PERMISSIONS_RESOLVED.value +
                    STATUS.CONFIGS_LOADED.value +
                    STATUS.ALERT_DIALOG_SHOWN.value
                } else {
                    STATUS.CONFIGS_LOADED.value
                }

            status += STATUS.AD_READY.value
            Log.d(TAG, "status: $status, required: $requiredStatus")
            notifyStatusChange(context)
        }

        configDownloader.onConfigsLoaded = ConfigDownloader.OnConfigsLoaded {
            Log.i(TAG, "ConfigDownloader.OnConfigsLoaded()")
            Log.logToFile("ConfigDownloader.OnConfigsLoaded()")

            // Timeouts come from config in milliseconds; a missing value uses the "10000" default
            // and a non-numeric one falls back to 10 * 1000 through toLongOrNull.
            HttpClient.setReadTimeout(dbm.getConfig(Config.HTTP_CLIENT_READ_TIMEOUT, "10000").toLongOrNull() ?: 10 * 1000)
            HttpClient.setConnectTimeout(dbm.getConfig(Config.HTTP_CLIENT_CONNECT_TIMEOUT, "10000").toLongOrNull() ?: 10 * 1000)
            status += STATUS.CONFIGS_LOADED.value
            preloadPortada(context)
            // When a start message dialog is shown, the status check waits for the user's answer
            // in the dialog listener instead of running here.
            if (!showUpdateDialog(context)) {
                notifyStatusChange(context)
            } else {
                Log.logToFile("!showUpdateDialog(context) == false")
            }
        }

        configDownloader.onConfigsError = ConfigDownloader.OnConfigsError {
            Log.e(TAG, "ConfigDownloader.OnConfigsError()")
            Log.logToFile("ConfigDownloader.OnConfigsError()")
            // Runs on the main dispatcher because canGoOffline reads and changes views.
            CoroutineScope(Dispatchers.Main).launch {
                if (!silentMode) canGoOffline(context)
            }
        }


        // start app
        val hasConection =
            Connectivity.isOnline(ctx)

        // Tells HttpClient the network state found at this moment, before configs are requested.
        HttpClient.setNetworkIsAvailable(hasConection)

        if (hasConection) {
            Log.d(TAG, "connection available")
            Log.logToFile("connection available")

            // get configs
            configDownloader.getConfig(context)
        } else {
            Log.d(TAG, "no connection available")
            Log.logToFile("no connection available")
            // Without a connection, canGoOffline decides whether stored data can be used and shows
            // the offline box either way.
            if (canGoOffline(context)) {
                Log.d(TAG, "can go offline")
                Log.logToFile("can go offline")


                // Lowers the threshold to the permission bit alone (2) for the offline case; the
                // offline button can also open the app through the forced path.
                requiredStatus = STATUS.PERMISSIONS_RESOLVED.value
            } else {
                Log.d(TAG, "cant go offline")
                Log.logToFile("can't go offline")
            }
        }
        Migrations.setLatest(ctx, 181, true)
    }

    /**
     * Central gate for leaving the splash: every callback calls it after adding its flag;
     * forceResolvedStatus lets the offline button skip the sum check.
     */
    private fun notifyStatusChange(activity: Activity, forceResolvedStatus:Boolean = false) {
        Log.logToFile("notifyStatusChange status: $status required: $requiredStatus")
        Log.d(TAG, "notifyStatusChange status: $status required: $requiredStatus")

        // After splash has ended, any later call only clears the singleton, so nothing opens
        // MainActivity twice.
        if(endSplash) {
            destroy()
            return
        }
        // Example on API 33 without an ad: 32 + 64 = 96 is below 98, so it waits; the permission
        // callback brings the sum to 98 and the splash ends.
        if (status >= requiredStatus || forceResolvedStatus) {
            endSplash = true

            Log.logToFile("notifyStatusChange() Send to MainActivity call openMain()")
            Log.d(TAG, "notifyStatusChange() Send to MainActivity call openMain()")
            // StartupAds decides when openMain runs, so an ad in progress can finish before
            // MainActivity opens.
            startupAds.finish(activity) { openMain(activity) }
        }
    }

    /**
     * Resets both debug flags to "0" each start, then writes a version label on the splash screen
     * when a config URL is set and not in silent mode. Example: a URL containing "_debug" and
     * property "st" equal to 1 gives "v4.0_DEBUG screenshots".
     */
    private fun checkDebugStart(activity: Activity) {
        dbm.saveConfig(Config.VAL_DEBUG_MODE, "0", true)
        dbm.saveConfig(Config.VAL_START_AS_DEBUG, "0", true)

        if(!Utilities.isNullorEmpty(configDownloader.urlConfig) && !silentMode) {
            var version = "v4.0"
            if(configDownloader.urlConfig.contains("_debug")) {
                version += "_DEBUG"
            }

            Log.i(TAG,"\"st\" : " + GRPreferences.getIntProperty(activity, "st"))
            version += if (GRPreferences.getIntProperty(activity, "st") == 1) {
                " screenshots"
            } else ""

            val txt_version = activity.findViewById<TextView>(R.id.Splash_txt_version)
            txt_version.text = version
        }
    }

    /**
     * Deletes temporary files on the IO dispatcher so the splash does not wait for the disk.
     */
    private fun cleanOldFiles(activity: Activity) {
        CoroutineScope(Dispatchers.IO).launch {
            val exp = dbm.getConfig(Config.VAL_FILES_EXPIRATION)

            // A numeric expiration from config is passed as a Long; otherwise the storage default
            // is used.
            if(Utilities.isNumeric(exp)) {
                AppStorage.deleteTempFiles(activity, false, exp.toLong())
            } else {
                AppStorage.deleteTempFiles(activity, false)
            }
        }
    }

    /**
     * Only does something on API 33 and above, where the notification permission exists; below
     * that the threshold needs no permission or dialog bits.
     */
    private fun processPermissions ( activity: Activity ) {
        Log.d(TAG, "Process Permission: ${status}")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The preference is cleared before the dialog shows, so the question is asked only
            // once per install even if the dialog is never answered.
            if (Prefs.getShouldAskUserToEnabledAlerts(activity)) {
                Prefs.setShouldAskUserToEnabledAlerts(activity, false)
                val askToUseer = AlertDialog.Builder(activity)
                    .setTitle(R.string.desea_recibir_alertas)
                    .setMessage(R.string.razon_para_permiso_notificaciones)
                    .setPositiveButton(R.string.btn_aceptar) { _, _ ->
                        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_DENIED) {
                            // If permission is already granted the positive button adds the
                            // permission bit directly; otherwise the launcher callback adds it
                            // later.
                            requestNotificationsPermissionLauncher?.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            status += STATUS.PERMISSIONS_RESOLVED.value
                            notifyStatusChange(activity)
                        }
                    }
                    .setNegativeButton(R.string.no_quiza_despues) { _, _ -> status += STATUS.PERMISSIONS_RESOLVED.value }
                    .setOnCancelListener  {_ -> status += STATUS.PERMISSIONS_RESOLVED.value }
                // Dismissal follows any button or cancel, so ALERT_DIALOG_SHOWN is always added
                // and the state is checked again; the permission bit may still be pending on the
                // launcher.
                askToUseer.setOnDismissListener  {_ ->
                    status += STATUS.ALERT_DIALOG_SHOWN.value
                    notifyStatusChange(activity)
                }
                askToUseer.show()
            } else {
                // When the question was already asked, both bits are added at once so the API 33
                // threshold only waits on configs.
                status += STATUS.PERMISSIONS_RESOLVED.value
                status += STATUS.ALERT_DIALOG_SHOWN.value
                notifyStatusChange(activity)
            }
        }
    }

    /**
     * Returns true only when the user has both access and a recorded last open date. It also fills
     * and shows the offline error box: with no stored app version it shows a connection error,
     * with no stored GRID it shows a no-access message, otherwise it checks the stored
     * credentials.
     */
    internal fun canGoOffline(activity: Activity):Boolean {

        val lastDate = Utilities.coarseLong(dbm.getConfig(Config.VAL_LAST_OPEN), 0)
        val haslastOpen = lastDate > 0
        val countOfflineUses = Utilities.coarseLong(dbm.getConfig(Config.OFFLINE_USES), 0)
        val offlineMessage: String
        val offlineDescription: String
        val hasAccess: Boolean
        val credentials: ValidaAcceso

        // A missing APP_VERSION means configs were never downloaded, so there is no stored data to
        // open offline.
        if (Utilities.isNullorEmpty(dbm.getConfig(Config.APP_VERSION))) {
            offlineMessage = activity.getString(R.string.title_error_conexion)
            offlineDescription = activity.getString(R.string.description_error_conexion)
            hasAccess = false
        } else if (Utilities.isNullorEmpty(GRID.getStoredGRID(activity))) {
            offlineMessage = activity.getString(R.string.title_no_acceso)
            offlineDescription = activity.getString(R.string.description_no_acceso)
            hasAccess = false
        } else {
            offlineMessage = activity.getString(R.string.title_no_conexion)
            offlineDescription = activity.getString(R.string.description_no_conexion)
            credentials = CierreApp.getCredentials(activity)
            // Offline use is limited by count: with 4 earlier uses access is still checked and the
            // count is saved as 5; at 5 the credentials are cleared and offline access is denied.
            if (countOfflineUses >= 5) {
                CierreApp.updateCredentials(activity, ValidaAcceso.emptyCredentials)
                hasAccess = false
            } else {
                hasAccess = !credentials.noSubscriptor.isNullOrEmpty()
            }
        }

        // Retry requests configs again only when online and hides the box; offline keeps the box
        // visible. Offline forces the splash to end, and close ends the startup.
        val listener = View.OnClickListener { v:View ->
            var hideBox = true
            when(v.id) {
                R.id.btn_opcn_retry -> {
                    if(Connectivity.isOnline(v.context)) {
                        configDownloader.getConfig(activity)
                    } else {
                        hideBox = false
                    }
                }
                R.id.btn_opcn_offline -> { notifyStatusChange(activity, true) }
                R.id.btn_opcn_close -> { this.finish(activity) }
            }
            activity.findViewById<View>(R.id.container_nc).visibility = if(hideBox) View.GONE else View.VISIBLE
        }

        val containerNc = activity.findViewById<View>(R.id.container_nc)
        val btnRetry = activity.findViewById<View>(R.id.btn_opcn_retry)
        val btnOffline = activity.findViewById<View>(R.id.btn_opcn_offline)
        val btnClose = activity.findViewById<View>(R.id.btn_opcn_close)
        val txtTitle = activity.findViewById<TextView>(R.id.txt_error_title)
        val txtDescription = activity.findViewById<TextView>(R.id.txt_error_description)

        var description = offlineDescription
        val offline_message = activity.getString(R.string.offline_message)
        // The offline button and the last-open text only appear when access and a previous open
        // date both exist.
        val hasOffline  = hasAccess && haslastOpen

        containerNc?.visibility = View.VISIBLE
        btnRetry?.setOnClickListener(listener)
        btnOffline?.setOnClickListener(listener)
        btnOffline?.visibility = if (hasOffline) View.VISIBLE else View.GONE
        btnClose?.setOnClickListener(listener)
        txtTitle?.text = offlineMessage

        // The "[date]" placeholder in the offline message is replaced with the last open time
        // formatted from its milliseconds.
        description += if (hasOffline) {
            offline_message.replace("[date]", App.getMilliSeconds2Date(lastDate, null))
        } else {
            ""
        }

        txtDescription?.text = description

        // Each time offline is allowed the use counter goes up by one, which the limit of 5 above
        // reads on later starts.
        if(hasOffline) {
            dbm.saveConfig(Config.OFFLINE_USES, countOfflineUses + 1, true)
        }

        return hasOffline
    }

    /**
     * Returns true only when a start message dialog was shown, meaning the caller must not call
     * notifyStatusChange itself.
     */
    private fun showUpdateDialog(activity: Activity) : Boolean {
        Log.i(TAG, "Alerta! Appversion: 4.0 AppConfig Version: " + Utils.getDataManager(activity).getConfig(Config.APP_VERSION))
        // A required update only posts a notification on the breaking_news channel linking to the
        // store URL; it does not stop the startup.
        if(Utils.isUpdateRequired("4.0", Utils.getDataManager(activity).getConfig( Config.APP_VERSION))) {
            Log.w(TAG, "Alerta! isUpdateRequired = true")
            NotificationsManager.createNotification(activity, activity.getString(R.string.app_name_gr),
                activity.getString(R.string.msg_update), "breaking_news",
                Utils.getDataManager(activity).getConfig(Config.URL_ANDROID_MARKET))
        }

        // Takes the first stored message that DialogMensajeInicio accepts for version "4.0"; later
        // matches are not shown in this run.
        val inicio: MensajeInicio? = Utils.getDataManager(activity).mensajes.find {
            DialogMensajeInicio.shouldSendMsj(activity, it, "4.0")
        }

        // Dialog answers: 0 continues, 1 kills the app, 2 opens the message URL and continues, 3
        // opens the URL and ends the startup; any other value continues.
        if (inicio != null) {
            DialogMensajeInicio.sendMessage(
                inicio,
                activity as FragmentActivity,
                DialogResponseListener { response: Int ->
                    when(response) {
                        0 -> { notifyStatusChange(activity) }
                        1 -> { App.KillApp() }
                        2 -> {
                            activity.startActivity( Intent( Intent.ACTION_VIEW, Uri.parse(inicio.url) ))
                            notifyStatusChange(activity)
                        }
                        3 -> {
                            activity.startActivity( Intent( Intent.ACTION_VIEW, Uri.parse(inicio.url) ))
                            this.finish(activity)
                        }
                        else -> { notifyStatusChange(activity) }
                    }
                },
                activity.getString(R.string.app_name_gr),
                R.mipmap.ic_launcher)
            return true
        }

        return false
    }

    /**
     * Clears the singleton first, and in silent mode leaves the activity running because no splash
     * UI was shown.
     */
    private fun finish(activity: Activity) {
        Log.d(TAG, "finish")
        destroy()
        if(!silentMode) activity.finish()
    }

    /**
     * Requests user segments, checks the FCM registration, then opens MainActivity with the
     * preloaded section ids and URLs when the app is in the foreground, not silent, and a GRID is
     * stored.
     */
    fun openMain(context: Activity) {
        val reffpUser = Utilities.getReffpUser(context)
        val grcGlobalId = Utils.getDataManager(context).getConfig(Config.CX_SITEGROUP_ID_GLOBAL)
        val cxUserName = Utils.getDataManager(context).getConfig(Config.CX_USERNAME)

        // This literal is passed to getSegments as the password argument.
        val password = "api&user&YOUR_CXENSE_API_KEY"
        GRCxense.getSegments(context, reffpUser, grcGlobalId, cxUserName, password)

        // Left true when MainActivity is not started here, marking that opening it is still
        // pending.
        shouldOpenMain = true
        validateFCM(context)


        if(foreground && !silentMode) { // silentmode util for prerender
            if(!GRID.getStoredGRID(context).isNullOrEmpty()) {
                val args = Bundle()
                args.putBoolean("keySplash", true)
                args.putInt("idSeccion", portadaIdSeccion)
                args.putInt("idPrograma", programaIdSeccion)
                args.putString("urlSeccion", portadaUrlSeccion)
                args.putString("urlPrograma", programaUrlSeccion)
                shouldOpenMain = false

                context.startActivity(Intent(context, MainActivity::class.java).putExtras(args))
                this.finish(context)
            }
        }
    }

    /**
     * Makes sure the device has an FCM registration; on API 33 and above it does nothing without
     * the notification permission.
     */
    private fun validateFCM(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return
        }
        var fcmId = dbm.getConfig(Config.PN_ID_DISP)
        val fcmToken = dbm.getConfig(Config.PN_GCM_REG_TOKEN)
        val model = dbm.getConfig(Config.VAL_DVC_MODEL)

        Log.d(TAG, "validateFCM() fcmId:$fcmId | fcmToken:$fcmToken | model:$model")

        // On the first run only the device model is saved, so no token request happens until a
        // later start.
        if (!Utilities.isNullorEmpty(model)) {
            // A different model (compared ignoring case) means the stored registration belongs to
            // another device, so a new token is requested.
            if (!model.equals(Build.MODEL, true)) { // if has model but have changed
                FirebaseApp.initializeApp(context)
                PushNotification.requestFCMToken(context)

            } else {
                // With the same model, nothing happens when a device id exists; otherwise a stored
                // token is sent to configure the device, or a new token is requested.
                if (Utilities.isNullorEmpty(fcmId)) { // missing FCMId or FCM Token
                    Log.w(TAG, "validateFCM() no existe valor fcmId:$fcmId")
                    if (Utilities.isNullorEmpty(fcmToken)) { // missing FCM Token
                        Log.w(TAG, "validateFCM() no existe valor fcmToken:$fcmToken")
                        PushNotification.requestFCMToken(context)
                    } else { // has FCM token
                        PushNotification.configuraDispositivo(context, fcmToken)
                    }
                }
            }
        } else {
            dbm.saveConfig(Config.VAL_DVC_MODEL, Build.MODEL, true)
        }
    }

    @Suppress("unused")
    private fun subscribeClientToTopic() {
        Log.d("FCMMessagingService", "subscribeClientToTopic() suscribing to topic \"bkn\"...")
        val TOPIC = "bkn"
        Firebase.messaging.subscribeToTopic(TOPIC)
            .addOnCompleteListener { task ->
                var msg = "Subscribed!"
                if (!task.isSuccessful) {
                    msg = "Subscribe failed"
                }
                Log.d("FCMMessagingService", "subscribeClientToTopic() $msg")
            }
    }

    /**
     * Channels exist only from Android 8 onward; creating a channel that already exists does not
     * reset sound or vibration the user has changed.
     */
    private fun initializeNotifications(activity: Activity) {
        // Si la versión de Android es menor a Oreo (8), no se crea el canal de notificaciones
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val audioAttributes = AudioAttributes.Builder()
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .build()

        // Configuración de canales con importancia HIGH para heads-ups
        val breakingNewsChannelId = "breaking_news"
        val name = "Breaking News"
        val description = activity.getString(R.string.channel_bn_description)
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channelBreakingNews = NotificationChannel(breakingNewsChannelId, name, importance).apply {
            this.description = description
            // Pattern of no delay, then 300 ms of vibration.
            vibrationPattern = longArrayOf(0L, 300L)
            // Plays a raw resource sound through an android.resource URI built from the package
            // name.
            setSound(Uri.parse("android.resource://${activity.packageName}/${R.raw.news}"), audioAttributes)
        }

        val customChannelId = "custom_notifications"
        val channelNameCustom = "Personalizadas"
        val customDescription = activity.getString(R.string.channel_cn_description)
        val customImportance = NotificationManager.IMPORTANCE_DEFAULT
        val channelCustomNotifications = NotificationChannel(customChannelId, channelNameCustom, customImportance).apply {
            this.description = customDescription
            vibrationPattern = longArrayOf(0L, 300L)
            setSound(Uri.parse("android.resource://${activity.packageName}/${R.raw.news}"), audioAttributes)
        }

        // Obtener el NotificationManager
        val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

        // Crear canales de notificación
        notificationManager?.apply {
            // The breaking_news id matches the default channel set in start and the channel used
            // for the update notification.
            createNotificationChannel(channelBreakingNews)
            createNotificationChannel(channelCustomNotifications)
        }
    }

    /**
     * Downloads three section lists synchronously, fills the portada and programa fields for
     * MainActivity, and saves categories and sections to the database.
     */
    private fun preloadPortada(context: Activity) {
        var lstSecciones: List<Seccion>? = null

        val arrSecciones = ArrayList<Seccion>()

        //region @DESCARGA CONFIGURACIÓN DE SECCIONES TEXTO
        val urlSeccionesTexto = dbm.getConfig(Config.URL_SECCIONES_TR)
        val lstSeccionesTexto = ArrayList<CategoriaSeccion>()
        // The parser fills the list in place; a failed download leaves it empty, so the loop below
        // does nothing.
        Net.downloadSyncJSON(urlSeccionesTexto, null, CategoriaSeccionParser(lstSeccionesTexto, 1))

        for (i in lstSeccionesTexto.indices) {
            val catSeccion = lstSeccionesTexto[i]

            lstSecciones = catSeccion.lstSecciones
            if (lstSecciones != null) {
                arrSecciones.addAll(lstSecciones)
            }

            // Only the first text category counts, and only its first section; if it has no
            // sections the portada fields keep their previous values.
            if (i == 0) { // tomar los datos de la portada con más prioridad
                val portadaSeccion: Seccion? = if (lstSecciones != null)
                    lstSecciones.firstOrNull()
                else
                    null

                if(portadaSeccion != null) {
                    this.portadaIdSeccion = portadaSeccion.id
                    this.portadaUrlSeccion = portadaSeccion.feedUrl ?: ""
                }
            }
        }
        //endregion

        //region @DESCARGA CONFIGURACIÓN DE SECCIONES VIDEO
        val urlSeccionesVideo = dbm.getConfig(Config.URL_SECCIONES_VIDEO)
        val lstSeccionesVideo: MutableList<CategoriaSeccion> = ArrayList()
        Net.downloadSyncJSON(urlSeccionesVideo, null, CategoriaSeccionParser(lstSeccionesVideo, 2))
        for (i in lstSeccionesVideo.indices) {
            val categoriaSeccion = lstSeccionesVideo[i]

            // A video category with its own feed URL is also stored as a Seccion, followed by its
            // subsections.
            if (!Utilities.isNullorEmpty(categoriaSeccion.feedUrl)) {
                val seccion = Seccion()
                seccion.id = categoriaSeccion.id
                seccion.nombre = categoriaSeccion.nombre
                seccion.feedUrl = categoriaSeccion.feedUrl
                seccion.tipoPortada = categoriaSeccion.tipoPortada
                arrSecciones.add(seccion)
            }

            lstSecciones = categoriaSeccion.lstSecciones
            if (lstSecciones != null) {
                arrSecciones.addAll(lstSecciones)
            }

            // Only the first category with a feed URL sets the programa fields; the para-ti loop
            // below runs the same rule afterwards, so its first category overrides the video one
            // when both have a URL.
            if(i == 0 && !Utilities.isNullorEmpty(categoriaSeccion.feedUrl)) { // tomar los datos de la portada con más prioridad
                this.programaIdSeccion = categoriaSeccion.id
                this.programaUrlSeccion = categoriaSeccion.feedUrl ?: ""
            }
        }
        //endregion

        //region @DESCARGA CONFIGURACIÓN DE SECCIONES PARA TI
        val urlSeccionesParaTi = dbm.getConfig(Config.URL_SECCIONES_PARA_TI)
        val lstSeccionesTi: MutableList<CategoriaSeccion> = ArrayList()
        Net.downloadSyncJSON(urlSeccionesParaTi, null, CategoriaSeccionParser(lstSeccionesTi, 4))
        for (i in lstSeccionesTi.indices) {
            val categoriaSeccion = lstSeccionesTi[i]

            if (!Utilities.isNullorEmpty(categoriaSeccion.feedUrl)) {
                val seccion = Seccion()

                seccion.id = categoriaSeccion.id
                seccion.nombre = categoriaSeccion.nombre
                seccion.feedUrl = categoriaSeccion.feedUrl
                seccion.tipoPortada = categoriaSeccion.tipoPortada
                arrSecciones.add(seccion)
            }

            lstSecciones = categoriaSeccion.lstSecciones
            if (lstSecciones != null) {
                arrSecciones.addAll(lstSecciones)
            }

            if(i == 0 && !Utilities.isNullorEmpty(categoriaSeccion.feedUrl)) { // tomar los datos de la portada con más prioridad
                this.programaIdSeccion = categoriaSeccion.id
                this.programaUrlSeccion = categoriaSeccion.feedUrl ?: ""
            }
        }
        //endregion

        //region @GUARDA CONFIGURACIONES DE CATEGORIAS Y SECCIONES
        val listaSecciones = java.util.ArrayList<CategoriaSeccion>()

        // Categories from the three lists are joined in order text, video, para-ti and saved only
        // when at least one exists.
        if (!Utils.isNullorEmptyList( lstSeccionesTexto ))
            listaSecciones.addAll( lstSeccionesTexto )

        if (!Utils.isNullorEmptyList( lstSeccionesVideo ))
            listaSecciones.addAll( lstSeccionesVideo )

        if (!Utils.isNullorEmptyList( lstSeccionesTi ))
            listaSecciones.addAll( lstSeccionesTi )

        if (!listaSecciones.isEmpty()) {
            dbm.saveCategoriasSeccion( listaSecciones )
        }
        // Sections are saved even when the list is empty.
        dbm.saveSecciones( arrSecciones )
        //endregion
    }
}
