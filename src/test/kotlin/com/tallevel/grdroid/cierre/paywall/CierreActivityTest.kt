/*
 * Robolectric test of CierreActivity's module experience. A test subclass records each content
 * status report and credential update. The test opens it for a content closed by default, checks
 * the reader is warned by a dialog, then grants access through CierreApp.updateCredentials and
 * checks the status flips to open and the dialog closes.
 */
package com.tallevel.grdroid.cierre.paywall

import android.content.ContentValues
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.tallevel.grdroid.cierre.Cierre
import com.tallevel.grdroid.cierre.CierreApp
import com.tallevel.grdroid.cierre.ValidaAcceso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class CierreActivityTest {

    class Modulo : CierreActivity() {
        val estados = mutableListOf<Pair<String?, Boolean>>()
        var actualizadas = 0
        /**
         * The intent extras expContentId and expOpenByDef reach this behaviour through
         * mExpContentId and mExpOpenByDef, as the first assertion's content id shows.
         */
        override fun getCloseBehavior() = CloseBehavior.build(1).moduleExperience(mExpContentId, mExpOpenByDef)
        override fun onContentStatusUpdated(contentId: String?, statusOpen: Boolean) { estados += contentId to statusOpen }
        override fun onCredentialsUpdated() { actualizadas++ }
    }

    @Test
    fun aModuleClosedByDefaultWarnsTheReaderAndOpensWhenTheCredentialsGiveAccess() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        Cierre.recuperarDatosSuscripcion(ctx)
        val intent = Intent(ctx, Modulo::class.java).putExtra("expContentId", "comentarios").putExtra("expOpenByDef", false)
        val act = Robolectric.buildActivity(Modulo::class.java, intent).setup().get()
        assertEquals(listOf<Pair<String?, Boolean>>("comentarios" to false), act.estados)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        CierreApp.updateCredentials(ctx, ValidaAcceso(ContentValues().apply { put("userType", "1"); put("status", "1") }))
        // The credential update is delivered through the main looper, so it must be idled before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, act.actualizadas)
        assertEquals("comentarios" to true, act.estados.last())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }
}
