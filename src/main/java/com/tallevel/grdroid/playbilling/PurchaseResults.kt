package com.tallevel.grdroid.playbilling

import com.android.billingclient.api.SkuDetails
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log

/** Las suscripciones consultadas, y si ya hay una comprada, para quien las pidió. */
fun subscriptionResult(
    yaSuscrito: Boolean, listener: SwGDialogFragment.SubsListener?, service: PlayBillingService, skus: MutableList<SkuDetails>?
) {
    Log.d("PlayBillingService", "subscriptionResult() yaSuscrito: $yaSuscrito skus: ${skus?.size}")
    listener?.onSubsResult(yaSuscrito, service, skus ?: emptyList())
}

/** Al llegar la respuesta del registro de una compra guarda su ticket (clave con "TicketId") y valida el acceso. */
fun purchaseDownloadListener(): DownloadListener = object : DownloadListener {
    override fun onDownloadObject(result: Any?) {
        val ctx = Cierre.appContext ?: return
        val ticket = (result as? RegisterPurchase)?.respuesta?.entries?.firstOrNull { it.key.contains("TicketId") }?.value ?: return
        Cierre.saveTicket(ctx, ticket)
        CierreApp.validarAccesoAsync(ctx, false)
    }
}
