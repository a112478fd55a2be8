/*
 * Starts SplashActivity repeatedly with no network and checks the offline button. The button is
 * expected to be shown on the first five starts and gone on the sixth, and at that point the
 * stored credentials are reset. enLinea drives the registered network callbacks. The After hook
 * restores the network for both Robolectric and HttpClient, so later tests start online.
 */
package com.tallevel.noticiasplay.splash

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
class AppStartupTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val red = shadowOf(ctx.getSystemService(ConnectivityManager::class.java))

    private fun enLinea(si: Boolean) = red.networkCallbacks.forEach {
        if (si) it.onAvailable(ShadowNetwork.newInstance(0)) else it.onLost(ShadowNetwork.newInstance(0))
    }

    @After
    fun vuelveLaRed() {
        enLinea(true)
        HttpClient.setNetworkIsAvailable(true)
    }

    @Test
    fun offlineStartsStopAfterFiveAndWipeTheCredentials() {
        val dbm = Utils.getDataManager(ctx)
        dbm.saveConfig(Config.APP_VERSION, "4.0", true)
        dbm.saveConfig(Config.VAL_LAST_OPEN, System.currentTimeMillis().toString(), true)
        GRIDPreferences.setGRID(ctx, 0, "GR1")
        // A subscriber with user type 1 and number "55" is stored, so the test can see both fields
        // wiped after the sixth offline start.
        CierreApp.updateCredentials(ctx, ValidaAcceso(ContentValues().apply { put("userType", "1"); put("noSubscriptor", "55") }))
        // Both the active network info and the network callbacks report no network, so either kind
        // of connectivity check sees the device offline.
        red.setActiveNetworkInfo(null)
        enLinea(false)
        val botonOffline = {
            AppStartup.self = null
            Robolectric.buildActivity(SplashActivity::class.java).setup().get().findViewById<View>(R.id.btn_opcn_offline).visibility
        }
        // The message names the start number, so a failure shows which of the five starts lost the
        // button.
        repeat(5) { assertEquals("inicio ${it + 1}", View.VISIBLE, botonOffline()) }
        assertEquals(View.GONE, botonOffline())
        assertEquals("", CierreApp.getCredentials(ctx).noSubscriptor)
        assertEquals(0, CierreApp.getCredentials(ctx).userType)
    }
}
