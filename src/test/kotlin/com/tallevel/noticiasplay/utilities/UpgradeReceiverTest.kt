/*
 * Sends the package-replaced broadcast to the app's own package and expects the stored latest
 * migration to be 181 afterwards.
 */
package com.tallevel.noticiasplay.utilities

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpgradeReceiverTest {

    @Test
    fun packageReplacedRunsTheMigrations() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The receiver declared in the manifest gets the system's broadcast.
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        // Broadcasts are delivered on the main looper, so idling it runs the receiver before the
        // check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(181, Prefs.getLatestMigration(app))
    }
}
