/*
 * Registers this device with the push-notification web service and configures breaking-news and
 * custom alerts on it. requestFCMToken obtains the Firebase token, saves it, and hands it to
 * configuraDispositivo, which posts device details to the registration endpoint. FCMContentHandler
 * parses each response into a ContentValues, and the download listener passes it back. The
 * internal overload of configuraDispositivo then stores the device id. When the returned type is
 * positive, it enables breaking news and a default all-week alert window. The fields fcmId, idApp
 * and cdTipo are shared across these calls, and every service URL is built from config values.
 */
package com.tallevel.noticiasplay.fcm

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Xml

import com.google.firebase.messaging.FirebaseMessaging
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.notifications.NotificationsManager
import com.tallevel.grdroid.utilerias.App
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.interfaces.NoMolestarListener
import com.tallevel.noticiasplay.objects.AlertaPersonalizada
import com.tallevel.noticiasplay.parser.FCMContentHandler
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils

import org.xml.sax.ContentHandler

object PushNotification {
    const val REQUEST_CODE_ALERTS_ENABLED_NOTIFICATION = 9812
    /**
     * Default alert window as hour and minute pairs, 00:01 through 23:59.
     */
    const val DEFAULT_HORA_INICIAL = 0
    const val DEFAULT_MINUTO_INICIAL = 1
    const val DEFAULT_HORA_FINAL = 23
    const val DEFAULT_MINUTO_FINAL = 59

    private const val TAG = "PushNotification"
    /**
     * PascalCase parameter names, used only by habilitaAlertaPersonalizadaNoticias.
     */
    private const val ID_DISPOSITIVO = "IdDispositivo"
    private const val ID_APLICACION = "IdAplicacion"
    private const val ID_ALERTA = "IdAlerta"
    private const val HABILITAR = "Habilitar"
    /**
     * camelCase parameter names for the other requests; PARAM_IDDISP and PARAM_TIPO are also the
     * keys read back from parsed responses.
     */
    private const val PARAM_IDDISP = "idDispositivo"
    private const val PARAM_IDAPP = "idAplicacion"
    private const val PARAM_IDPLAZA = "idPlaza"
    private const val PARAM_DIAS = "dias"
    private const val PARAM_HORAINI = "horaInicial"
    private const val PARAM_HORAFIN = "horaFinal"
    private const val PARAM_TIPO = "tipo"
    private const val PARAM_HABILITADO = "habilitado"
    /**
     * hh:mm:ss window bounds sent when the service first enables alerts.
     */
    private const val DEFAULT_HORA_INI = "00:00:01"
    private const val DEFAULT_HORA_FIN = "23:59:00"
    /**
     * Boolean flags travel to the service as the strings "0" and "1".
     */
    private const val FALSE = "0"
    private const val TRUE = "1"

    /**
     * Device id returned by the registration service. It persists between calls, so a response
     * lacking the key reuses the previous value.
     */
    private var fcmId: String? = null
    private var idApp: String? = null
    /**
     * Type code from the last registration response; only a numeric value above zero triggers
     * alert setup.
     */
    internal var cdTipo: String? = null

    /**
     * Lazily caches the application id from config. While the stored value is empty, config is
     * re-read on every call.
     */
    private fun getIdAPP(context: Context): String? {
        if (Utilities.isNullorEmpty(idApp)) {
            idApp = Utils.getDataManager(context).getConfig(Config.PN_ID_APP)
        }
        return idApp
    }

    /**
     * Shows a local notification confirming breaking news is on. It uses the configured registry
     * message, or a string resource when that is empty.
     */
    fun sendAlertsOnNotification(context: Context) {
        val pnMsgRegistry = Utils.getDataManager(context).getConfig(Config.PN_MSG_REGISTRY)

        var msg = pnMsgRegistry
        if (Utilities.isNullorEmpty(pnMsgRegistry)) {
            msg = context.getString(R.string.msg_breakingnews_on)
        }

        NotificationsManager.createNotification(
            context,
            context.getString(R.string.app_name_gr),
            msg,
            "breaking_news",
            "",
            R.color.colorAccent
        )
    }

    /**
     * Skips the request unless both the token and the stored GRID are non-empty. Returns true in
     * every case, whether or not anything was sent.
     */
    fun configuraDispositivo(context: Context, fcmToken: String?): Boolean {
        Log.d(TAG, "configuraDispositivo")

        val grid = GRID.getStoredGRID(context)
        // Runs before Cierre.getCredentials is read below for the "usuario" value.
        Cierre.recuperarDatosSuscripcion(context)
        if (!Utilities.isNullorEmpty(fcmToken) && !Utilities.isNullorEmpty(grid)) {
            val dataManager = Utils.getDataManager(context)
            val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_RD)
            var idDisp = dataManager.getConfig(Config.PN_ID_DISP)
            // With no stored device id, "0" is sent in its place.
            if (Utilities.isNullorEmpty(idDisp)) {
                idDisp = "0"
            }
            val idPlaza = dataManager.getConfig(Config.PN_ID_PLAZA)
            // Arguments are alternating name and value pairs.
            val headers = Net.buildContentValues(
                PARAM_IDDISP,
                idDisp,
                PARAM_IDAPP,
                getIdAPP(context),
                "idAppInfoStats",
                context.resources.getString(R.string.idgrupo),
                PARAM_IDPLAZA,
                idPlaza,
                "registrationId",
                fcmToken,
                "usuario",
                Cierre.getCredentials(context).usuarioInfostats,
                "grid", grid,
                "udid1", InfoGR.createDeviceID(context),
                "uniqueID", GRIDInstallation.id(context),
                "macAddress", App.getMacAddress(context),
                "friendlyName", Build.MODEL,
                "ip", App.getIP(),
                "versionApp", InfoGR.getVersionName(context),
                "versionOS", Build.VERSION.SDK_INT.toString(),
                "modelo", Build.MODEL,
                "marca", Build.BRAND,
                "userAgent", InfoGR.getUserAgent(context)
            )
            // Filled by FCMContentHandler while the response is parsed, then read inside the
            // listener.
            val cv = ContentValues()

            Net.downloadXML(url, Xml.Encoding.UTF_8, FCMContentHandler(cv), headers, InfoGR.getUserAgent(context),
                object : DownloadListener {
                    override fun onXMLReady(success: Boolean) {
                        if (success) {
                            // Hands over the parsed values plus the idPlaza captured before the
                            // request.
                            configuraDispositivo(context, cv, idPlaza)
                        }
                    }

                    override fun onImagesReady() {}
                })
        }
        return true
    }

    /**
     * Applies a registration response. For example, tipo "2" saves the device id, enables breaking
     * news, and sets the full-week window. Tipo "0" or a non-numeric value only updates the
     * fields.
     */
    internal fun configuraDispositivo(context: Context, values: ContentValues, idPlaza: String) {
        if (values.containsKey(PARAM_IDDISP)) {
            fcmId = values.getAsString(PARAM_IDDISP)
        }

        if (values.containsKey(PARAM_TIPO)) {
            cdTipo = values.getAsString(PARAM_TIPO)
        }

        if (Utilities.isNumeric(cdTipo) && Integer.parseInt(cdTipo!!) > 0) {
            Utils.getDataManager(context).saveConfig(Config.PN_ID_DISP, fcmId, true)
            // The device id must be saved first, because later calls such as
            // habilitaAlertaPersonalizadaNoticias read PN_ID_DISP from config.
            configurarAlertaNoticias(context, fcmId, TRUE)
            // Days "127" sets bits 0 through 6, which covers both the 31 weekday mask and the 96
            // weekend mask tested in configuraPeriodoAlertas.
            configuraPeriodoAlertas(
                context,
                Utils.getDataManager(context).getConfig(Config.URL_PN_WS) + "/" +
                        Utils.getDataManager(context).getConfig(Config.PN_CPA),
                fcmId,
                getIdAPP(context),
                idPlaza,
                "127",
                DEFAULT_HORA_INI,
                DEFAULT_HORA_FIN,
                TRUE
            )
        }
    }

    fun requestFCMToken(context: Context) {
        // The token arrives in the completion callback; a failed task is ignored without retry.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val token = task.result
                Log.d(TAG, "requestFCMToken() task.isSuccessful => token received")

                // The token is stored before registration, under PN_GCM_REG_TOKEN.
                if (token != null && !Utilities.isNullorEmpty(token)) {
                    Utils.getDataManager(context).saveConfig(Config.PN_GCM_REG_TOKEN, token, true)
                    configuraDispositivo(context, token)
                }
            }
        }
    }

    /**
     * Lets Java callers omit nmListener.
     */
    @JvmOverloads
    fun configuraPeriodoAlertas(
        context: Context,
        urlServicio: String?,
        idDispositivo: String?,
        idAplicacion: String?,
        idPlaza: String?,
        dias: String?,
        horaInicial: String?,
        horaFinal: String?,
        habilitado: String,
        nmListener: NoMolestarListener? = null
    ) {
        val headers = Net.buildContentValues(
            PARAM_IDDISP, idDispositivo,
            PARAM_IDAPP, idAplicacion,
            PARAM_IDPLAZA, idPlaza,
            PARAM_DIAS, dias,
            PARAM_HORAINI, horaInicial,
            PARAM_HORAFIN, horaFinal,
            PARAM_HABILITADO, habilitado
        )
        val cv = ContentValues()

        // Only the exact string "1" counts as enabled.
        val nmEnabled = TRUE == habilitado

        Net.downloadXML(
            urlServicio, Xml.Encoding.UTF_8, FCMContentHandler(cv), headers, InfoGR.getUserAgent(context),
            ConfiguraPeriodoAlertasListener(cv, nmListener, nmEnabled)
        )

        // Local preferences are saved right after the request is started, without waiting for its
        // result, and only when days and both hours are non-blank.
        if (!dias.isNullOrBlank() && !horaInicial.isNullOrBlank() && !horaFinal.isNullOrBlank()) {
            val breakingNewsSettings = Prefs.BreakingNewsSettings(
                nmEnabled,
                dias.toInt() and 31 == 31, // part of the week (L - V)
                dias.toInt() and 96 == 96, // end of the week (S - D)
                horaInicial, horaFinal
            )

            Prefs.saveBreakingNewsSettings(context, breakingNewsSettings)
        }
    }

    fun configurarAlertaNoticias(context: Context, idDispositivo: String?, habilitado: String?) {
        val dataManager = Utils.getDataManager(context)
        val url =
            dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_CAN)
        val headers = Net.buildContentValues(
            PARAM_IDDISP, idDispositivo,
            PARAM_IDAPP, getIdAPP(context),
            PARAM_HABILITADO, habilitado
        )
        val cv = ContentValues()

        // With an empty device id, nothing is sent and the listener never runs.
        if (!Utilities.isNullorEmpty(idDispositivo)) {
            Net.downloadXML(
                url,
                Xml.Encoding.UTF_8,
                FCMContentHandler(cv),
                headers,
                InfoGR.getUserAgent(context),
                ConfigurarAlertaNoticiasListener(cv)
            )
        }
    }

    /**
     * Creates or deletes a custom alert by sending a hand-built SOAP 1.2 envelope. The operation
     * element name comes from PN_CAPN, and the device, application and publication ids all come
     * from config.
     */
    fun configuraAlertaPersonalizadaNoticias(
        ctx: Context?,
        ap: AlertaPersonalizada,
        delete: Boolean,
        ch: ContentHandler?,
        dl: DownloadListener?
    ) {
        val dataManager = Utils.getDataManager(ctx)
        val urlWs = dataManager.getConfig(Config.URL_PN_WS)
        val elementName = dataManager.getConfig(Config.PN_CAPN)
        val idAplicacion = dataManager.getConfig(Config.PN_ID_APP)
        val idDisp = dataManager.getConfig(Config.PN_ID_DISP)
        val idPublicacion = dataManager.getConfig(Config.PN_ID_PUB)

        val sb = StringBuilder()
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
            .append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
            .append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ")
            .append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">")
            .append("<soap12:Body>")
            .append("<").append(elementName).append(" ")
            .append("xmlns=\"http://ws.tallevel.com/\">")
            .append("<IdAlerta>").append(ap.idAlerta).append("</IdAlerta>")
            .append("<IdDispositivo>").append(idDisp).append("</IdDispositivo>")
            .append("<IdAplicacion>").append(idAplicacion).append("</IdAplicacion>")
            .append("<Dias>").append(ap.dias).append("</Dias>")
            .append("<FechaInicial>").append(ap.startDateTime).append("</FechaInicial>")
            .append("<FechaFinal>").append(ap.endDateTime).append("</FechaFinal>")
            // the search criteria is user text, so it is escaped for the XML body
            .append("<CriterioBusqueda>").append(ap.criterioBusqueda?.let { TextUtils.htmlEncode(it) }).append("</CriterioBusqueda>")
            .append("<ListaSecciones>")
            .apply {
                // Each section id becomes its own Secciones element, and every one repeats the
                // same publication id.
                if (!Utilities.isNullorEmptyList(ap.lstSecciones)) {
                    ap.lstSecciones?.forEach { idSeccion ->
                        this.append("<Secciones>")
                            .append("<IdPublicacion>").append(idPublicacion).append("</IdPublicacion>")
                            .append("<IdSeccion>").append(idSeccion).append("</IdSeccion>")
                            .append("</Secciones>")
                    }
                } else {
                    this.append("-1") //Enviar null en la lista de id's para todas las secciones
                }
            }
            .append("</ListaSecciones>")
            .append("<Opcion>").append(if (delete) FALSE else TRUE).append("</Opcion>")
            .append("</").append(elementName).append(">")
            .append("</soap12:Body>")
            .append("</soap12:Envelope>")

        val cv = ContentValues()
        // The whole envelope is stored as a single value under an empty key, not as separate named
        // parameters.
        cv.put("", sb.toString())

        // The caller supplies both the handler and the listener, so the parsing and result
        // handling happen outside this object.
        Net.downloadXML(urlWs, Xml.Encoding.UTF_8, ch, cv, null, "text/xml", dl)
    }

    //IdAlerta, IdDispositivo, IdAplicacion, Habilitar
    fun habilitaAlertaPersonalizadaNoticias(ctx: Context?, idAlerta: Int, habilitada: Boolean, ch: ContentHandler?, dl: DownloadListener?) {
        val dataManager = Utils.getDataManager(ctx)
        val url = dataManager.getConfig(Config.URL_PN_WS) + "/" + dataManager.getConfig(Config.PN_HAPN)
        val idDisp = dataManager.getConfig(Config.PN_ID_DISP)
        val idApp = dataManager.getConfig(Config.PN_ID_APP)
        val cv = ContentValues()
        // Unlike the other values, the alert id is stored as an Int rather than a String.
        cv.put(ID_ALERTA, idAlerta)
        cv.put(ID_DISPOSITIVO, idDisp)
        cv.put(ID_APLICACION, idApp)
        cv.put(HABILITAR, if (habilitada) TRUE else FALSE)

        // No user agent is passed here, unlike in the other requests.
        Net.downloadXML(url, Xml.Encoding.UTF_8, ch, cv, null, dl)
    }
}
