package com.tallevel.grdroid.cierre

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.tallevel.grdroid.cierre.paywall.AppExpMgr
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities

/**
 * Datos del cierre (paywall) del lector: la configuración que da la app (GRDroid.setConfigParams),
 * las credenciales de la última validación de acceso, el ticket de la compra en Play y la
 * ubicación. Se guardan en preferencias y recuperarDatosSuscripcion los vuelve a leer.
 */
object Cierre {
    private const val TAG = "Cierre"
    private const val PREFS_ACCESO = "cierre_acceso"
    internal const val TOKEN_APP = "tokenApp"

    internal var appContext: Context? = null
    internal var params = ConfigParams()
    internal var acceso = ValidaAcceso.emptyCredentials
    internal var latitud: String? = null
    internal var longitud: String? = null
    internal var idProfile: String? = null

    internal fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("cierre", Context.MODE_PRIVATE)

    fun recuperarDatosSuscripcion(ctx: Context) {
        appContext = ctx.applicationContext
        params = prefs(ctx).getString("params", null)?.let { Gson().fromJson(it, ConfigParams::class.java) } ?: ConfigParams()
        val datos = ContentValues()
        ctx.getSharedPreferences(PREFS_ACCESO, Context.MODE_PRIVATE).all.forEach { (k, v) -> datos.put(k, v as? String) }
        acceso = ValidaAcceso(datos)
        AppExpMgr.cargar(ctx)
    }

    internal fun init(ctx: Context) {
        if (appContext !== ctx.applicationContext) recuperarDatosSuscripcion(ctx)
    }

    fun getCredentials(ctx: Context): ValidaAcceso {
        init(ctx)
        return acceso
    }

    internal fun guardarCredenciales(ctx: Context, cred: ValidaAcceso) {
        init(ctx)
        val editor = ctx.getSharedPreferences(PREFS_ACCESO, Context.MODE_PRIVATE).edit().clear()
        cred.datos.keySet().forEach { editor.putString(it, cred.datos.getAsString(it)) }
        editor.apply()
        acceso = ValidaAcceso(ContentValues(cred.datos))
    }

    /** La config nueva conserva el ticket guardado cuando no trae uno; se descargan las experiencias. */
    internal fun setConfigParams(ctx: Context, p: ConfigParams) {
        init(ctx)
        if (Utilities.isNullorEmpty(p.idTicket)) p.idTicket = params.idTicket
        params = p
        guardarParams(ctx)
        AppExpMgr.descargar(ctx, p.urlAppExperience)
    }

    private fun guardarParams(ctx: Context) = prefs(ctx).edit().putString("params", Gson().toJson(params)).apply()

    internal fun guardarTokenApp(ctx: Context, token: String?) {
        val datos = ContentValues(getCredentials(ctx).datos)
        if (token == null) datos.remove(TOKEN_APP) else datos.put(TOKEN_APP, token)
        guardarCredenciales(ctx, ValidaAcceso(datos))
    }

    fun getNombreCuenta(): String = acceso.get("nombreCuenta")

    fun getIdSuscriptor(): String = acceso.get("idSuscriptor")

    fun getTitularNombre(): String = acceso.get("titularNombre")

    fun getEstadoApp(): Int = Utilities.coarseInt(acceso.get("estadoApp"), 0)

    fun getTokenApp(): String = acceso.get(TOKEN_APP)

    fun deleteTokenApp(ctx: Context) = guardarTokenApp(ctx, null)

    /** "-1" cuando el servidor no dice cuántos días quedan. */
    fun getDiasTrial(): String = acceso.get("diasTrial").ifEmpty { "-1" }

    fun isTrial(): Boolean = acceso.userType == 3

    fun getPathServiciosSubscriptor(): String? = params.urlServicios

    fun getPathAccesoOpciones(): String? = params.urlAccesoOpciones

    fun getProductIdsSwg(): String? = params.productIdsSwg

    fun getIdTicket(): String? = params.idTicket

    fun saveTicket(ctx: Context, ticket: String?) {
        init(ctx)
        params.idTicket = ticket
        guardarParams(ctx)
    }

    /** Una compra procesada cierra el paywall abierto. */
    fun purchase(procesada: Boolean) {
        Log.i(TAG, "purchase() procesada: $procesada")
        if (procesada) CierreApp.closeWebviewCierreDialog()
    }

    fun setIdProfile(id: String?) {
        idProfile = id
    }

    fun getPerfilSuscriptorStored(ctx: Context): String = getCredentials(ctx).perfilSuscriptor

    /** La compra de Play ya no existe: se borran el ticket y las credenciales que daba. */
    fun deleteSubscripcion(ctx: Context) {
        saveTicket(ctx, null)
        CierreApp.updateCredentials(ctx, ValidaAcceso.emptyCredentials)
    }

    fun setGpsLongitud(longitud: String?) {
        this.longitud = longitud
    }

    fun setGpsLatitud(latitud: String?) {
        this.latitud = latitud
    }
}
