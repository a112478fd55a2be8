/*
 * Wraps a Play Billing client for subscription purchases: it connects on construction, looks up
 * subscription SKU details and current purchases, launches the purchase flow and processes the
 * results. Work that needs a connection is wrapped in a Runnable and handed to
 * startServiceConnectionIfNeeded, which runs it at once when the client is ready or after a
 * reconnect succeeds. Completed purchases arrive in onPurchasesUpdated and go through
 * processPurchase. There they are registered with a server by registerPurchase when
 * SwGHelper.isSwGVersion returns false, then validaAccesoReconoceCompra saves ticket ids and
 * acknowledges them. The registration parameters live in companion fields written by the
 * constructor, so every instance shares them.
 */
package com.tallevel.grdroid.playbilling

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.util.Xml
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.Purchase.PurchaseState
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.SwGDialogFragment
import com.tallevel.grdroid.cierre.SwGHelper
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The class is its own PurchasesUpdatedListener and its own BillingClientStateListener, so
 * purchase results and the first connection's state changes come back to the overrides at the end
 * of the class.
 */
class PlayBillingService(
    context: Context,
    urlRegistro: String?,
    idApp: String?,
    version: String?,
    idPlaza: String?,
    grid: String?,
    appPackage: String?
) : PurchasesUpdatedListener, BillingClientStateListener {
    /**
     * Set by both the class-level listener and the reconnect listener in
     * startServiceConnectionIfNeeded; disconnect reads it to decide whether to end the connection.
     */
    private var isConnected = false
    /**
     * These two flags gate the deferred Runnable on the reconnect path: it only runs there if one
     * of them is true, and both are reset after it runs.
     */
    private var queringSKUs = false
    private var startingPurchase = false
    private var context: Context
    /**
     * Receives the text after the first colon of each matching SkuDetails.toString(), in the order
     * of the requested SKU list; nothing in this class clears it, so each successful getSkuDetails
     * call appends again.
     */
    val lstOrderedSkus = ArrayList<String>()
    /**
     * Only read and written through getPurchasesAsync() and setPurchasesAsync(); no other method
     * of this class touches it.
     */
    private var purchasesAsync: List<Purchase> = ArrayList()
    private val billingClient: BillingClient
    /**
     * Holds the most recently scheduled work; each call to getSkuDetails or purchase overwrites it
     * before passing it on.
     */
    private var executeOnConnectedService: Runnable? = null
    /**
     * The class's own acknowledgement listener, used by validaAccesoReconoceCompra; it only logs
     * the outcome and does not retry.
     */
    private  val acknowledgePurchaseResponseListener: AcknowledgePurchaseResponseListener

    init {
        this.context = context
        // Pending purchases must be enabled for the builder to build a client, which is why
        // PENDING states can reach processRetrievedPurchase and validaAccesoReconoceCompra.
        billingClient = BillingClient.newBuilder(this.context!!)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        // Connection is asynchronous; isConnected stays false until onBillingSetupFinished reports
        // OK, so callers should not assume readiness right after construction.
        billingClient.startConnection(this)
        Log.i(TAG, " billingClient.startConnection()!")

        this.acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener {
                billingResult: BillingResult ->
            val responseCode: Int = billingResult.responseCode
            if (responseCode == BillingClient.BillingResponseCode.OK)
                Log.i(TAG, "Purchase was acknowledged :-)")
            else
                Log.e(TAG,"onAcknowledgePurchaseResponse - responseCode: $responseCode")
        }
        // These assignments go to companion (static) fields, so building a second instance
        // replaces the values used by registerPurchase for all instances.
        PlayBillingService.urlRegistro = urlRegistro
        PlayBillingService.idApp = idApp
        PlayBillingService.version = version
        PlayBillingService.idPlaza = idPlaza
        PlayBillingService.grid = grid
        PlayBillingService.appPackage = appPackage
    }

    fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * Queries the given subscription SKUs, records them in lstSkus order, then checks whether any
     * subscription is already purchased and reports both to subscriptionResult on the main thread.
     */
    fun getSkuDetails(lstSkus: List<String>, subsListener: SwGDialogFragment.SubsListener?) {
        Log.d(TAG,"getSkuDetails()")

        queringSKUs = true
        // The query is deferred in a Runnable so that startServiceConnectionIfNeeded can run it
        // either right away or after reconnecting.
        executeOnConnectedService = Runnable {

            val params = SkuDetailsParams.newBuilder()
                .setSkusList(lstSkus)
                .setType(BillingClient.SkuType.SUBS)
                .build()

            billingClient!!.querySkuDetailsAsync(params) { billingResult: BillingResult, skuDetailsResponseList: MutableList<SkuDetails>? ->
                val responseCode: Int = billingResult.responseCode

                // If the response fails or either list is null or empty, only an error is logged
                // and subsListener receives no result at all.
                if (responseCode == BillingClient.BillingResponseCode.OK && !Utilities.isNullorEmptyList(skuDetailsResponseList) && !Utilities.isNullorEmptyList(lstSkus)) {
                    // Iterating the requested list outside and the response inside keeps the
                    // caller's order: requesting [a, b] with a response of [b, a] adds a then b; a
                    // SKU listed twice in lstSkus is added twice.
                    for (s in lstSkus) {
                        for (skuDetail in skuDetailsResponseList!!) {
                            if (skuDetail.sku == s) {
                                val detail = skuDetail.toString()
                                // When the text contains no colon, indexOf returns -1, so the
                                // substring starts at 0 and the whole string is kept.
                                lstOrderedSkus.add(detail.substring(detail.indexOf(":") + 1))
                            }
                        }
                    }
                    var alreadyHasSubscription = false
                    // This second query runs only after the SKU details arrived, so the
                    // subscription check always has the details available to pass along.
                    billingClient!!.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
                    ) { purchaseBillingResult: BillingResult, purchases: MutableList<Purchase> ->
                        if (purchaseBillingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            for (purchase in purchases) {
                                Log.d(
                                        TAG, "Products:${purchase.products.size}|purchaseState:${purchase.purchaseState} (PURCHASED == 1)"
                                    )
                                // Any one purchase in the PURCHASED state is enough to mark the
                                // user as already subscribed.
                                if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED)
                                    alreadyHasSubscription = true
                            }
                        } else
                            Log.e(TAG, "Failed to retrieve purchases. ResponseCode:${purchaseBillingResult.responseCode}")

                        // The purchases callback may not run on the main thread, so the result is
                        // posted to Dispatchers.Main; when the purchase query fails,
                        // alreadyHasSubscription stays false and the result is still delivered.
                        CoroutineScope(Dispatchers.Main).launch {
                            subscriptionResult(
                                alreadyHasSubscription, subsListener,
                                this@PlayBillingService, skuDetailsResponseList)
                        }
                    }
                } else
                    Log.e(TAG, "onSkuDetailsResponse - responseCode: $responseCode")

            }
        }
        startServiceConnectionIfNeeded(executeOnConnectedService)
    }

    /**
     * Runs executeOnSuccess immediately when the client is ready; otherwise it starts a new
     * connection with a one-off listener and runs the work only if that setup returns OK.
     */
    private fun startServiceConnectionIfNeeded(executeOnSuccess: Runnable?) {
        Log.d(TAG,"startServiceConnectionIfNeeded() billingClient?.isReady: ${billingClient?.isReady}")

        if (billingClient?.isReady == true) {
            // On this immediate path the queringSKUs and startingPurchase flags are left as they
            // are; only the reconnect path resets them.
            executeOnSuccess?.run()
        } else {
            Log.i(TAG, "startServiceConnectionIfNeeded() billingClient is NOT isReady - startConnection() ")
            billingClient?.apply {
                startConnection(object : BillingClientStateListener {

                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        val responseCode: Int = billingResult.responseCode

                        if (responseCode == BillingClient.BillingResponseCode.OK) {
                            Log.i(TAG,"startServiceConnectionIfNeeded : onBillingSetupFinished - Connected")
                            isConnected = true
                            // The flags ensure the Runnable runs only when a SKU query or purchase
                            // actually asked for it; if neither did, or there is no Runnable, the
                            // user sees the toast instead.
                            if (executeOnSuccess != null && (queringSKUs || startingPurchase)) {
                                executeOnSuccess.run()
                                queringSKUs = false
                                startingPurchase = false
                            } else
                                Utilities.showCustomToast("Servicio de compra no disponible, por favor reinicie la aplicación.", Toast.LENGTH_LONG, 1, context)
                        } else {
                            isConnected = false
                            Log.w(TAG,"startServiceConnectionIfNeeded : onBillingSetupFinished() error code: $responseCode")
                        }
                    }

                    override fun onBillingServiceDisconnected() {
                        Log.i(TAG,"startServiceConnectionIfNeeded : onBillingServiceDisconnected()")
                        isConnected = false
                    }
                })
            }
        }
    }

    /**
     * Ends the client connection only when isConnected is true; an IllegalArgumentException from
     * endConnection is logged and swallowed.
     */
    fun disconnect() {
        Log.d(TAG,"disconnect()")
        billingClient?.apply {
            if (isConnected) {
                try {
                    endConnection()
                } catch (iae: IllegalArgumentException) {
                    Log.e(TAG, "IAE trying to finish connection " + iae.message)
                }
            }
        }
    }

    /**
     * Launches the Play purchase flow for the given SKU from the activity once the client is
     * connected; the outcome arrives later in onPurchasesUpdated, not as a return value.
     */
    fun purchase(
        activity: Activity,
        skuDetails: SkuDetails?
    ) {
        Log.d(TAG,"purchase()")

        startingPurchase = true
        executeOnConnectedService = Runnable {
            // With a null skuDetails the Runnable does nothing, so no flow is launched and no
            // error is reported.
            skuDetails?.apply {
                val params: BillingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(this)
                    .build()
                billingClient?.launchBillingFlow(activity, params)
            }
        }
        startServiceConnectionIfNeeded(executeOnConnectedService)

    }

    /**
     * Each read starts an asynchronous SUBS query when the client is ready and returns the backing
     * list at once; the query results are appended after the getter returns, so they show up on
     * later reads and build up across reads.
     */
    var purchases: MutableList<Purchase> = ArrayList()
        get() {
            Log.d(TAG,"Purchases get() ")

            billingClient?.apply {
                if (isReady) {
                    Log.d(TAG,"Purchases get() isReady!")
                    queryPurchasesAsync(BillingClient.SkuType.SUBS) { result: BillingResult, list: MutableList<Purchase>? ->
                        if (list != null) {
                            field.addAll(list)
                        }
                        Log.d(TAG,"Purchases get() add $field!")
                    }
                }
            }

            return field
        }

    /**
     * Returns true only when the response is OK, the purchase is PURCHASED, it has at least one
     * SKU and its token is non-empty; every other path returns false, and the cancelled or
     * unvalidated paths also clear the stored profile id.
     */
    fun processPurchase(responseCode: Int, responseContainer: Map<String, String>, purchase: Purchase, dListener: DownloadListener): Boolean {
        Log.d(TAG,"processPurchase()")

        if (responseCode == BillingClient.BillingResponseCode.OK && purchase.purchaseState == PurchaseState.PURCHASED) {
            // Only the first SKU of the purchase is used for saving and registration; with no SKUs
            // the method returns false before anything is saved.
            val purchaseSku = if(purchase.skus.size > 0) {
                purchase.skus[0]
            } else {
                Log.e(TAG, "processPurchase() purchases NOT FOUND!")
                return false
            }

            // The purchase is saved before the token check, so it is saved even when the method
            // later returns false because the token is empty.
            SwGHelper.savePurchaseAsyncPlayBilling(context, purchase, purchaseSku)

            val sku = purchase.getSkus()
            Log.i(TAG,"processPurchase() purchase.sku: $sku - SKU: $purchaseSku")
            return if (!TextUtils.isEmpty(purchase.purchaseToken)) {
                CierreApp.clearToken(context)

                Utilities.showCustomToast("Compra exitosa.", Toast.LENGTH_LONG, 1, context)

                val isSwG = SwGHelper.isSwGVersion(context)
                // Server registration through registerPurchase happens only when
                // SwGHelper.isSwGVersion returns false; validaAccesoReconoceCompra runs in both
                // cases.
                if (!isSwG) {
                    /*Para versiones que no son SwG*/
                    Log.i(TAG, "processPurchase() GuardarCompraAndroid (NO SE REALIZA PARA SwG). isSwG:: $isSwG")
                    Log.e(TAG,"processPurchase() registerPurchase() /GuardarCompraAndroid (NO es SwG)")
                    registerPurchase(purchase, purchaseSku, dListener,responseContainer)
                }
                validaAccesoReconoceCompra(context, purchase, responseContainer)
                true
            } else {
                Utilities.showCustomToast("No se logró validar la compra.", Toast.LENGTH_LONG, 1, context)
                Log.w(TAG,"No se logró validar la compra. response: false")
                Cierre.setIdProfile(null)
                GRPreferences.setProfileData(context, "idProfile", null)
                false
            }
        } else {
            Utilities.showCustomToast("Compra cancelada.", Toast.LENGTH_LONG, 1, context)
            Cierre.setIdProfile(null)
            GRPreferences.setProfileData(context, "idProfile", null)
        }
        // Reached only from the cancelled branch, since the successful branch has already returned
        // its value.
        return false
    }

    /**
     * Handles a purchase fetched later rather than one just bought; returns true once a PURCHASED
     * purchase with a non-empty orderId, a token and at least one SKU has been handed to
     * registerPurchase, which says nothing about whether the server call succeeded.
     */
    fun processRetrievedPurchase(
        purchase: Purchase,
        responseContainer: Map<String, String>,
        listener: DownloadListener
    ): Boolean {
        Log.d(TAG,"processRetrievedPurchase()")
        var isDownloaded = false
        when (purchase.purchaseState) {
            PurchaseState.PURCHASED -> {
                if (!Utilities.isNullorEmpty(purchase.orderId) && !Utilities.isNullorEmpty(purchase.purchaseToken)) {
                    Log.i(TAG,"processRetrievedPurchase() registerPurchase(p, listener, responseContainer)")
                    if (purchase.skus.size > 0) {
                        val purchaseSku = purchase.skus[0]
                        val sku = purchase.getSkus()
                        val orderId = purchase.orderId
                        Log.i(TAG,"processRetrievedPurchase() purchase.sku: $sku - SKU: $purchaseSku - OrderId: $orderId")
                        registerPurchase(purchase, purchaseSku, listener, responseContainer)
                        isDownloaded = true
                    } else {
                        Log.w(TAG, "processRetrievedPurchase() No SKU found!")
                    }
                }
            }
            // Pending and unspecified purchases are only logged and return false, so the caller
            // can try again once the state changes.
            PurchaseState.PENDING ->
                Log.i(TAG, "processRetrievedPurchase() Pending Purchase")
            PurchaseState.UNSPECIFIED_STATE ->
                Log.i(TAG, "processRetrievedPurchase() Unspecified state")
        }
        return isDownloaded
    }

    /**
     * Sends the purchase details plus the companion registration fields to urlRegistro through
     * Net.downloadXML, passing responseContainer into a RegisterPurchase instance and reporting to
     * dListener.
     */
    private fun registerPurchase(
        p: Purchase,
        s: String?,
        dListener: DownloadListener,
        responseContainer: Map<String, String>
    ) {
        Log.d(TAG,"registerPurchase()")
        // Arguments alternate key then value; s is the SKU picked by the caller, and the purchase
        // time and state are sent as their decimal text.
        val v = Net.buildContentValues(
            "idApp", idApp,
            "version", version,
            "idPlaza", idPlaza,
            "grid", grid,
            "orderId", p.orderId,
            "packageName", appPackage,
            "productId", s,
            "purchaseTime", p.purchaseTime.toString(),
            "purchaseState", p.purchaseState.toString(),
            "payLoad", p.developerPayload,
            "token", p.purchaseToken
        )

        Log.d(TAG,"/*------------------------------------------------------------------------*/")
        // This log prints every field except the purchase token.
        Log.d(TAG,"registerPurchase() url: $urlRegistro // idApp = $idApp // version = $version // idPlaza = $idPlaza // grid = $grid // orderId = ${p.orderId} // packageName = $appPackage // productId = $s // purchaseTime = ${p.purchaseTime} // purchaseState = ${p.purchaseState} // payLoad = ${p.developerPayload}")
        Log.d(TAG,"/*------------------------------------------------------------------------*/")

        Net.downloadXML(urlRegistro, Xml.Encoding.UTF_8,
            RegisterPurchase(responseContainer),
            v, null, dListener
        )
    }

    /**
     * Acknowledges only purchases not yet acknowledged, and only when a listener is given; with a
     * null listener nothing is sent and only a warning is logged.
     */
    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener?) {
        Log.d(TAG,"acknowledgePurchase()")

        if (!purchase.isAcknowledged) {
            Log.d(TAG, "acknowledgePurchase() Trying to acknowledge purchase.")

            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken).build()

            if (listener != null )
                billingClient?.acknowledgePurchase(acknowledgePurchaseParams, listener)
            else
                Log.w(TAG,"acknowledgePurchase() acknowledgePurchaseResponseListener is null.")
        } else {
            Log.w(TAG,"acknowledgePurchase() Purchase was already acknowledged!.")
        }
    }

    /**
     * For a PURCHASED purchase: saves any ticket id found in responseContainer, starts access
     * validation and then acknowledges the purchase with the class's own listener; PENDING and
     * unspecified states are only logged.
     */
    fun validaAccesoReconoceCompra(ctx: Context, purchase: Purchase, responseContainer: Map<String, String>) {
        Log.d(TAG,"validaAccesoReconoceCompra()")
        when (purchase.purchaseState) {
            PurchaseState.PURCHASED -> {
                var msg = ""
                for (key in responseContainer.keys) {
                    msg += """
                        $key : ${responseContainer[key].toString()}
                        
                        """.trimIndent()
                    // Any key containing TicketId with a non-empty value is saved, so several
                    // matching keys each cause a saveTicket call, in the map's iteration order.
                    if (key.contains("TicketId") && !Utilities.isNullorEmpty(responseContainer[key])) {
                        val requestId = responseContainer[key]!!
                        Cierre.saveTicket(ctx, requestId)
                    }
                    Log.i(TAG,"validaAccesoReconoceCompra() response.get(key): ${responseContainer[key].toString()}")
                }
                // Access validation is started before the acknowledgement request is sent; the
                // shown code does not wait for one before starting the other.
                CierreApp.validarAccesoAsync(ctx, false)
                acknowledgePurchase(purchase, acknowledgePurchaseResponseListener)
            }
            PurchaseState.PENDING ->
                Log.i(TAG, "validaAccesoReconoceCompra() Pending purchase")
            PurchaseState.UNSPECIFIED_STATE ->
                Log.i(TAG,"validaAccesoReconoceCompra() Unspecified state")
        }
    }

    /**
     * Obtiene las compras bloqueando hasta recibir la respuesta del BillingClient.
     */
    fun getPlayBillingPurchases(): List<Purchase> {
        // runBlocking holds the calling thread until getPurchasesAsyncSusp resumes, which happens
        // after the query callback or immediately when the client is not ready; either failure
        // gives an empty list.
        var playBillingPurchases: List<Purchase> = ArrayList()
        if (playBillingPurchases.isEmpty()) {
            runBlocking {
                playBillingPurchases = getPurchasesAsyncSusp()
            }
        } else {
            Log.w(TAG, "getPlayBillingPurchases() playBillingPurchases NOT Empty: $playBillingPurchases")
        }
        return playBillingPurchases
    }

    fun getPurchasesAsync(): List<Purchase> {
        return purchasesAsync
    }

    fun setPurchasesAsync(purchasesAsync: List<Purchase>) {
        this.purchasesAsync = purchasesAsync
    }

    /**
     * Turns the callback API into a suspend call; onSuccess and onFailure both resume with the
     * list they get, and null becomes an empty list, so callers cannot tell a failure from having
     * no purchases.
     */
    private suspend fun getPurchasesAsyncSusp(): List<Purchase> {
        return suspendCancellableCoroutine { continuation ->
            getPurchasesAsync(object : Callback {
                override fun onSuccess(purchasesAsync: MutableList<Purchase>?) {
                    continuation.resume(purchasesAsync ?: ArrayList())
                }

                override fun onFailure(purchasesAsync: MutableList<Purchase>?) {
                    continuation.resume(purchasesAsync ?: ArrayList())
                }
            })
        }
    }

    /**
     * Callers get the real result through the callback; the returned value is whatever purchases
     * holds when the method exits, which is the empty list unless the query callback already ran.
     */
    private fun getPurchasesAsync(callback: Callback): List<Purchase> {
        Log.d(TAG,"getPurchasesAsync()")

        var purchases: List<Purchase> = ArrayList()
        try {
            if (billingClient?.isReady == true) {
                Log.d(TAG,"getPurchasesAsync() billingClient isReady, get list of Purchases :-).")
                // Only SUBS purchases are queried, and the BillingResult is ignored, so a failed
                // query is still reported through onSuccess.
                billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS
                ) { _: BillingResult?, purchaseList: MutableList<Purchase> ->
                    purchases = purchaseList
                    Log.d(TAG,"getPurchasesAsync() purchases => $purchases")
                    callback.onSuccess(purchases as MutableList<Purchase>)
                }
            } else {
                Log.e(TAG, "getPurchasesAsync() billingClient is NOT Ready!")
                callback.onFailure(purchases as MutableList<Purchase>)
            }
        } catch (e: Exception) {
            Log.e(TAG, "getPurchasesAsync() RE getting purchases " + e.message)
            // Any exception thrown while starting the query is reported through onFailure with the
            // empty list, so the suspended caller still resumes.
            callback.onFailure(purchases as MutableList<Purchase>)
        }
        Log.d(TAG,"getPurchasesAsync() purchasesAsync: $purchases")
        return purchases
    }

    /*
    implementation of Google Billing Listener
    @see PurchasesUpdatedListener.onPurchasesUpdated
    */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        Log.d(TAG,"onPurchasesUpdated()")

        val responseCode: Int = billingResult.responseCode

        Log.d(TAG,"onPurchasesUpdated() StatusNavegacion: ${CierreApp.getStatusNav(context)}, responseCode : $responseCode")

        // Utilities.timeElapsed with this key and 2 decides whether this update is handled at all;
        // when it returns false the update is only logged and skipped.
        if (Utilities.timeElapsed(context, "onPurchasesUpdatedTriggered", 2)) {
            Log.i(TAG, "onPurchasesUpdated() triggered!. ")

            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item already owned - responseCode: $responseCode")
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Item unavailable - responseCode: $responseCode")
                // A user cancellation clears the stored profile id in the same way as the
                // cancelled branch of processPurchase.
                BillingClient.BillingResponseCode.USER_CANCELED -> {
                    Utilities.showCustomToast("Compra cancelada.", Toast.LENGTH_LONG, 1, context)
                    Cierre.setIdProfile(null)
                    GRPreferences.setProfileData(context, "idProfile", null)
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> Log.e(TAG, "onPurchasesUpdated() Service disconnected - responseCode: $responseCode")
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Service unavailable - responseCode: $responseCode")
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> Log.e(TAG, "onPurchasesUpdated() Billing Unavailable - responseCode: $responseCode")
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> Log.e(TAG, "onPurchasesUpdated() Item not owned - responseCode: $responseCode")
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> Log.e(TAG, "onPurchasesUpdated() Developer error - responseCode: $responseCode")
                BillingClient.BillingResponseCode.ERROR -> Log.e(TAG, "onPurchasesUpdated() Error - responseCode: $responseCode")
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> Log.e(TAG, "onPurchasesUpdated() Featured not supported - responseCode: $responseCode")
                BillingClient.BillingResponseCode.SERVICE_TIMEOUT -> Log.e(TAG, "onPurchasesUpdated() Service tiemout - responseCode: $responseCode")
                // Only the first purchase in the list is processed, with a fresh empty map as
                // responseContainer, and the boolean from processPurchase is passed on to
                // Cierre.purchase.
                BillingClient.BillingResponseCode.OK -> if (!Utilities.isNullorEmptyList(list)) {
                    val purchase = list!![0]
                    val map: Map<String, String> = HashMap()
                    Log.i(TAG,"onPurchasesUpdated() se realizó una compra!.")
                    Cierre.purchase(processPurchase(billingResult.responseCode, map, purchase, purchaseDownloadListener()))
                }
                else -> Log.e(TAG, "onPurchasesUpdated() Billing response code unknown - responseCode$responseCode")
            }
        } else {
            Log.e(TAG,"onPurchasesUpdated() was triggered previously... ")
        }
    }

    /*
    always overridden implementation of Google Billing Listener
    @see BillingClientStateListener.onBillingSetupFinished
    */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        Log.d(TAG,"onBillingSetupFinished()")

        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG,"onBillingSetupFinished() billingResult ${billingResult}.toString()")
            isConnected = true
        } else {
            isConnected = false
            Log.w(TAG,"onBillingSetupFinished() error code: ${billingResult}.responseCode")
        }
    }

    /*
    always overridden implementation of Google Billing Listener
    @see BillingClientStateListener.onBillingServiceDisconnected()
    */
    override fun onBillingServiceDisconnected() {
        Log.d(TAG,"onBillingServiceDisconnected()")
        isConnected = false
    }

    /**
     * Bridge used by getPurchasesAsyncSusp; either method resumes the waiting coroutine, so
     * exactly one of them must be called once per request.
     */
    interface Callback {
        fun onSuccess(purchasesAsync: MutableList<Purchase>?)
        fun onFailure(purchasesAsync: MutableList<Purchase>?)
    }

    companion object {

        private const val TAG = "PlayBillingService"

        /**
         * Shared by every instance and overwritten by each constructor call; registerPurchase
         * reads them when building the request.
         */
        private var urlRegistro: String? = null
        private var idApp: String? = null
        private var version: String? = null
        private var idPlaza: String? = null
        private var grid: String? = null
        private var appPackage: String? = null
    }
}
