/*
 * Tests PlayBillingService and the Cierre subscription store against a local HTTP server that
 * records each request body by path; /registro answers ticket T-7 and any other path answers
 * resultado 1. One test takes the no-purchase path: block the stored ticket on the server, delete
 * the subscription, reload and find it empty. The other injects ClientePagado into the service by
 * reflection, so a paid purchase is acknowledged and registered without connecting to Play.
 */
package com.tallevel.grdroid.playbilling

import com.tallevel.waitFor
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.android.billingclient.api.*
import com.sun.net.httpserver.HttpServer
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlayBillingServiceTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * Maps each request path to its last URL-decoded body; written on the server's thread and read
     * by the test once the call or wait has returned.
     */
    private val recibido = mutableMapOf<String, String>()

    @Before
    fun start() {
        // Runs before each test; the first test makes the same call after deleting the
        // subscription to read Cierre's state back.
        Cierre.recuperarDatosSuscripcion(ctx)
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            recibido[ex.requestURI.path] = URLDecoder.decode(ex.requestBody.readBytes().decodeToString(), "UTF-8")
            val xml = if (ex.requestURI.path == "/registro") "<registro><TicketId>T-7</TicketId></registro>" else "<r><resultado>1</resultado></r>"
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(xml.toByteArray()) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun billingWithNoPurchasesRevokesTheStoredTicket() {
        Cierre.saveTicket(ctx, "T-1")
        // Stores a ticket and subscriber credentials so the test can see both cleared.
        CierreApp.updateCredentials(ctx, ValidaAcceso(ContentValues().apply { put("userType", "1"); put("noSubscriptor", "55") }))
        // The registration URL is null here; this test never registers a purchase.
        val service = PlayBillingService(ctx, null, "1", "4.0", "1", "grid", ctx.packageName)
        // MainActivity.checkForPurchases: no purchase in Play, the server blocks the ticket, the subscription goes.
        assertTrue(service.getPlayBillingPurchases().isEmpty())
        assertTrue(CierreApp.bloquearCompra(ctx, "$base/bloqueo", Cierre.getIdTicket()))
        Cierre.deleteSubscripcion(ctx)
        // The form decoded on the server must carry the stored ticket as ticket=T-1.
        assertTrue(recibido["/bloqueo"]!!.contains("ticket=T-1"))
        // After the reload no ticket is left and the credentials fall back to userType 0 and an
        // empty noSubscriptor.
        Cierre.recuperarDatosSuscripcion(ctx)
        assertNull(Cierre.getIdTicket())
        assertEquals(0, Cierre.getCredentials(ctx).userType)
        assertEquals("", Cierre.getCredentials(ctx).noSubscriptor)
    }

    @Test
    fun aPaidPurchaseSetByTheTestIsAcknowledgedAndRegistered() {
        val service = PlayBillingService(ctx, "$base/registro", "1", "4.0", "1", "grid", ctx.packageName)
        val pagado = ClientePagado()
        // Replaces the service's private billingClient with ClientePagado, so the purchase flow
        // calls the test client.
        PlayBillingService::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(service, pagado)
        // A purchase with purchaseState 0, acknowledged false and token tok; the signature is
        // empty.
        val compra = Purchase(
            "{\"orderId\":\"GPA.1\",\"productId\":\"mensual\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok\",\"acknowledged\":false}", ""
        )
        service.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(), listOf(compra))
        // Registration completes off the calling thread, so the test waits until Cierre holds a
        // ticket.
        waitFor { Cierre.getIdTicket() != null }
        assertEquals("tok", pagado.reconocida)
        // The registration form must carry the order id, product id and token from the purchase
        // JSON.
        assertTrue(recibido["/registro"]!!.let { it.contains("orderId=GPA.1") && it.contains("productId=mensual") && it.contains("token=tok") })
        assertEquals("T-7", Cierre.getIdTicket())
    }

    /** Test-only Play client: connected, and acknowledges what it is asked to. */
    private class ClientePagado : BillingClient() {
        /**
         * Token of the last acknowledge call, null until one is made.
         */
        var reconocida: String? = null
        /**
         * Answers OK inside the call, so the acknowledgement completes synchronously.
         */
        override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {
            reconocida = p.purchaseToken
            l.onAcknowledgePurchaseResponse(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build())
        }
        /**
         * Reports the client as ready and connected.
         */
        override fun isReady() = true
        override fun getConnectionState() = ConnectionState.CONNECTED
        /**
         * Every method here that must return a BillingResult throws through error(), so a call the
         * flow should not make fails the test.
         */
        override fun isFeatureSupported(f: String): BillingResult = error(f)
        override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult = error("")
        override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener): BillingResult = error("")
        override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener): BillingResult = error("")
        override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener): BillingResult = error("")
        /**
         * The async queries and the connection calls do nothing and never call their listeners.
         */
        override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = Unit
        override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = Unit
        override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = Unit
        override fun endConnection() = Unit
        override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = Unit
        override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = Unit
        override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = Unit
        override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) = Unit
        override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = Unit
        override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = Unit
        override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) = Unit
        override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = Unit
        override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = Unit
        override fun startConnection(l: BillingClientStateListener) = Unit
    }
}
