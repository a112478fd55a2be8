package com.tallevel.grdroid.cierre

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Xml
import com.tallevel.grdroid.cierre.paywall.CierreActivity
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * El cierre visto por la app: credenciales y su validación con el servidor de acceso (respuesta
 * XML con un elemento por dato de ValidaAcceso), el aviso y el paywall, y el aviso a la pantalla
 * visible (CierreActivity) cuando cambian las credenciales.
 */
object CierreApp {
    private const val TAG = "CierreApp"
    private const val VALIDADO = "validado"

    private var actividad: WeakReference<CierreActivity>? = null
    private var alertDialog: AlertDialog? = null
    private var webviewDialog: WebviewCierreDialog? = null

    internal fun setActividad(act: CierreActivity?) {
        actividad = act?.let { WeakReference(it) }
    }

    internal fun getActividad(): CierreActivity? = actividad?.get()

    fun getCredentials(ctx: Context): ValidaAcceso = Cierre.getCredentials(ctx)

    fun getStatusNav(ctx: Context?): Int = if (ctx == null) 0 else Utilities.coarseInt(getCredentials(ctx).status, 0)

    fun getStatusNavegacion(): String = Cierre.acceso.status

    /** Tiene cuenta (registrado o suscriptor, o una sesión abierta), aunque no sea suscriptor. */
    fun hasGrAccount(ctx: Context): Boolean =
        getCredentials(ctx).userType != 0 || !Utilities.isNullorEmpty(Cierre.getTokenApp())

    fun comprobarMostrarSuscriptor(ctx: Context): Boolean =
        getCredentials(ctx).userType == 1 && !Utilities.isNullorEmpty(Cierre.getNombreCuenta())

    /** Acceso a todo: suscriptor o navegación abierta. */
    internal fun tieneAcceso(ctx: Context): Boolean = getCredentials(ctx).let { it.userType == 1 || it.status == "1" }

    fun updateCredentials(ctx: Context, cred: ValidaAcceso) {
        Cierre.guardarCredenciales(ctx, cred)
        Cierre.prefs(ctx).edit().putLong(VALIDADO, System.currentTimeMillis()).apply()
        Handler(Looper.getMainLooper()).post { getActividad()?.credencialesActualizadas() }
    }

    /** Valida el acceso en segundo plano; sin acceso y con mostrarOpciones abre el paywall. */
    fun validarAccesoAsync(ctx: Context, mostrarOpciones: Boolean) {
        val app = ctx.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val datos = validarAcceso(app) ?: return@launch
            updateCredentials(app, ValidaAcceso(datos))
            if (mostrarOpciones && !tieneAcceso(app)) Handler(Looper.getMainLooper()).post {
                getActividad()?.let { mostrarWebViewCierre(it, false, false) }
            }
        }
    }

    /** Con ticket de compra se valida con validar_acceso_inapp, si no con validar_acceso_gps. */
    private fun validarAcceso(ctx: Context): ContentValues? {
        Cierre.init(ctx)
        val ticket = Cierre.getIdTicket()
        val url = if (Utilities.isNullorEmpty(ticket)) Cierre.params.urlValidaAccesoGPS else Cierre.params.urlAccesoInapp
        if (Utilities.isNullorEmpty(url)) return null
        val datos = ContentValues()
        val form = Net.buildContentValues(
            "idApp", GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            "version", GRPreferences.getAppVersion(ctx),
            "idPlaza", GRPreferences.getString(ctx, GRPreferences.KEY_ID_PLAZA),
            "grid", GRID.getStoredGRID(ctx),
            "token", Cierre.getTokenApp(),
            "ticket", ticket,
            "latitud", Cierre.latitud,
            "longitud", Cierre.longitud
        )
        val ok = Net.downloadSyncXML(url, Xml.Encoding.UTF_8, BasicContentHandler(datos), form)
        Log.d(TAG, "validarAcceso() $url ok: $ok")
        return if (ok && datos.size() > 0) datos else null
    }

    /** Revalida cuando la última validación tiene más de cierre_refresh_time minutos (30 sin config). */
    internal fun validarSiCaduco(ctx: Context) {
        val minutos = Utilities.coarseInt(Cierre.params.cierre_refresh_time, 30)
        if (System.currentTimeMillis() - Cierre.prefs(ctx).getLong(VALIDADO, 0L) > minutos * 60_000L)
            validarAccesoAsync(ctx, false)
    }

    /** La siguiente pantalla que se muestre vuelve a validar el acceso. */
    fun clearToken(ctx: Context) {
        Cierre.prefs(ctx).edit().remove(VALIDADO).apply()
    }

    /** Pide al servidor bloquear el ticket de una compra que ya no está en Play; true si lo bloqueó. */
    fun bloquearCompra(ctx: Context, url: String?, ticket: String?): Boolean {
        if (Utilities.isNullorEmpty(url) || Utilities.isNullorEmpty(ticket)) return false
        val respuesta = ContentValues()
        val form = Net.buildContentValues(
            "ticket", ticket, "grid", GRID.getStoredGRID(ctx), "idApp", GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP)
        )
        val ok = Net.downloadSyncXML(url, Xml.Encoding.UTF_8, BasicContentHandler(respuesta), form)
        val resultado = respuesta.getAsString("resultado")
        Log.i(TAG, "bloquearCompra() ok: $ok resultado: $resultado")
        return ok && (resultado == "1" || resultado.equals("true", true))
    }

    /** Query string para las páginas web ("?idapp=..."); conUsuario agrega la sesión del lector. */
    fun getWebViewParams(ctx: Context, conUsuario: Boolean): String {
        val p = Net.buildContentValues(
            "idapp", GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP),
            "version", GRPreferences.getAppVersion(ctx),
            "grid", GRID.getStoredGRID(ctx)
        )
        if (conUsuario) {
            p.put("token", Cierre.getTokenApp())
            p.put("usuario", getCredentials(ctx).userName)
        }
        return p.keySet().joinToString("&", "?") { it + "=" + Uri.encode(p.getAsString(it)) }
    }

    internal fun urlConParams(ctx: Context, url: String, conUsuario: Boolean): String {
        val params = getWebViewParams(ctx, conUsuario)
        return url + if (url.contains("?")) params.replace("?", "&") else params
    }

    fun showCierreDialog(act: Activity, url: String, cerrarActividad: Boolean, conUsuario: Boolean, bloqueante: Boolean): WebviewCierreDialog {
        closeWebviewCierreDialog()
        val dialog = WebviewCierreDialog(act, urlConParams(act, url, conUsuario), cerrarActividad, bloqueante)
        webviewDialog = dialog
        dialog.show()
        return dialog
    }

    /** El paywall con las opciones de acceso (url_acceso_opciones). */
    fun mostrarWebViewCierre(act: Activity, cerrarActividad: Boolean, bloqueante: Boolean) {
        val url = Cierre.getPathAccesoOpciones()
        if (Utilities.isNullorEmpty(url)) Log.e(TAG, "mostrarWebViewCierre() sin url_acceso_opciones")
        else showCierreDialog(act, url!!, cerrarActividad, false, bloqueante)
    }

    /** Aviso de contenido cerrado: lleva a las opciones de acceso, o cierra la pantalla. */
    internal fun mostrarAvisoCierre(act: Activity) {
        closeAlertDialog()
        alertDialog = AlertDialog.Builder(act)
            .setMessage("Este contenido es exclusivo para suscriptores.")
            .setCancelable(false)
            .setPositiveButton("Ver opciones") { _, _ -> mostrarWebViewCierre(act, true, false) }
            .setNegativeButton("Cerrar") { _, _ -> act.finish() }
            .show()
    }

    fun closeAlertDialog() {
        alertDialog?.takeIf { it.isShowing }?.dismiss()
        alertDialog = null
    }

    fun closeWebviewCierreDialog() {
        webviewDialog?.takeIf { it.isShowing }?.dismiss()
        webviewDialog = null
    }
}
