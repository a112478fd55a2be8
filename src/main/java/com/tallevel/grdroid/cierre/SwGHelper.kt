/*
 * Entry points to sign in, sign out and subscribe with Google, and to save a Play purchase on the
 * server. signIn opens the configured SwG access page in the paywall dialog, signOut stores empty
 * credentials, and subscribe shows SwGDialogFragment with the parsed product ids.
 * savePurchaseAsyncPlayBilling first stores the purchase in the cierre preferences, then posts
 * whatever is stored and removes it only on a positive answer, so a failed save is retried on the
 * next call, even one with a null purchase.
 */
package com.tallevel.grdroid.cierre

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.util.Xml
import androidx.fragment.app.FragmentActivity
import com.android.billingclient.api.Purchase
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.grid.GRID
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.BasicContentHandler
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Suscribirse con Google: la sesión se abre en la página de acceso SwG del servidor de acceso
 * (validar_acceso_pwall), la suscripción se compra con Play Billing (SwGDialogFragment) y, en las
 * versiones SwG (versions_swg), la compra se guarda en url_guarda_compra_swg2; la que no se pudo
 * guardar queda pendiente y se reenvía en la siguiente llamada.
 */
object SwGHelper {
    private const val TAG = "SwGHelper"
    /**
     * Preference key for the single pending purchase, stored as "orderId|purchaseToken|sku"; a new
     * purchase overwrites one not yet saved.
     */
    private const val PENDIENTE = "compraSwg"

    fun signIn(act: Activity) {
        val url = Cierre.params.urlAccesoSwg
        if (Utilities.isNullorEmpty(url)) Log.e(TAG, "signIn() sin validar_acceso_pwall")
        else CierreApp.showCierreDialog(act, url!!, false, false, false)
    }

    fun signOut(act: Activity) {
        // Going through updateCredentials also refreshes the validation timestamp and tells the
        // visible CierreActivity on the main thread.
        CierreApp.updateCredentials(act, ValidaAcceso.emptyCredentials)
    }

    fun subscribe(act: Activity, productIds: String?) {
        // " a, ,b" becomes [a, b]; a null string gives null, which is logged like an activity that
        // is not a FragmentActivity.
        val ids = productIds?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
        if (ids.isNullOrEmpty() || act !is FragmentActivity) Log.e(TAG, "subscribe() sin productos: $productIds")
        else SwGDialogFragment.newInstance(ArrayList(ids)).show(act.supportFragmentManager, SwGDialogFragment.TAG)
    }

    fun isSwGVersion(ctx: Context): Boolean {
        Cierre.init(ctx)
        // Cierre.init comes first so params is loaded; a null versionsSwG gives false.
        return Cierre.params.versionsSwG?.split(",")?.any { it.trim() == GRPreferences.getAppVersion(ctx) } == true
    }

    fun savePurchaseAsyncPlayBilling(ctx: Context, purchase: Purchase?, sku: String?) {
        if (!isSwGVersion(ctx)) return
        val prefs = Cierre.prefs(ctx)
        // A null sku is stored as the text "null".
        if (purchase != null) prefs.edit().putString(PENDIENTE, "${purchase.orderId}|${purchase.purchaseToken}|$sku").apply()
        val compra = prefs.getString(PENDIENTE, null)?.split("|") ?: return
        val url = Cierre.params.urlSavePurchaseSwg ?: return
        CoroutineScope(Dispatchers.IO).launch {
            val respuesta = ContentValues()
            val form = Net.buildContentValues(
                "idApp", GRPreferences.getString(ctx, GRPreferences.KEY_ID_APP), "grid", GRID.getStoredGRID(ctx),
                "packageName", ctx.packageName, "orderId", compra[0], "token", compra[1], "productId", compra[2]
            )
            // Success needs both a good download and resultado "1" or "true" in any case; anything
            // else keeps the stored purchase for the next call.
            if (Net.downloadSyncXML(url, Xml.Encoding.UTF_8, BasicContentHandler(respuesta), form) &&
                respuesta.getAsString("resultado").let { it == "1" || it.equals("true", true) }
            ) prefs.edit().remove(PENDIENTE).apply()
            else Log.e(TAG, "savePurchaseAsyncPlayBilling() la compra queda pendiente")
        }
    }
}
