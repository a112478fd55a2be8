/*
 * Feeds RemoteMessage bundles straight into freshly created FCMMessagingService instances. It
 * checks the notifications that result, the intent they launch, and the device registration done
 * on a token refresh. The Prefs schedule and the DataBaseManager configuration are read by the
 * service, so a change made partway through a test, such as the schedule or PN_CONFIGURATION,
 * affects every later message in it. NewsServerStub serves the article and the push endpoints that
 * the last two tests reach.
 */
package com.tallevel.noticiasplay.fcm

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.core.os.bundleOf
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import com.tallevel.grdroid.grid.GRIDPreferences
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.activities.DetailActivity
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Prefs
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.texts
import com.tallevel.waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FCMMessagingServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Utils returns a cached manager, so configuration saved through it can outlive a single test,
     * as the registration test notes.
     */
    private val dm = Utils.getDataManager(app)

    /**
     * Each call builds a new service; the pairs become the data payload, and from tells a direct
     * message apart from a /topics/ one.
     */
    private fun recibe(from: String, vararg data: Pair<String, String>) =
        Robolectric.buildService(FCMMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(bundleOf("from" to from, *data)))

    @Test
    fun dataMessageGivesTheNotificationThatOpensMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        recibe("123456", "tpo" to "bkn", "id" to "7", "sec" to "2", "not" to "1006", "msg" to "Sismo en la costa", "rsm" to "Sin daños")

        // single() fails unless exactly one notification was posted.
        val n = nm.allNotifications.single()
        assertEquals("breaking_news", n.channelId)
        assertEquals("Sismo en la costa", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Sin daños", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The content intent is a PendingIntent; the shadow exposes the Intent it wraps without
        // sending it.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val extras = intent.extras!!
        assertTrue(extras.getBoolean("intentPn"))
        // These are the extras MainActivity receives on a tap; the note id travels as a string
        // under idArtlaunchPlaybackService.
        assertEquals(5, extras.getInt("action"))
        assertEquals(1, extras.getInt("typeArt"))
        assertEquals("1006", extras.getString("idArtlaunchPlaybackService"))
        assertEquals("2", extras.getString("idSec"))

        // A topic message shows only inside the breaking-news schedule kept in Prefs.
        recibe("/topics/bkn", "tpo" to "bkn", "not" to "1008", "msg" to "Tema")
        // Still 1, because the topic message fell outside the stored schedule and was dropped.
        assertEquals(1, nm.allNotifications.size)
        // A window from 00:00 to the last instant of the day covers any clock time the test runs
        // at, so the same topic message now shows.
        Prefs.saveBreakingNewsSettings(app, Prefs.BreakingNewsSettings(true, true, true, "00:00", "23:59:59.999999999"))
        recibe("/topics/bkn", "tpo" to "bkn", "not" to "1008", "msg" to "Tema")
        assertEquals(2, nm.allNotifications.size)

        // Subscribers only ("10"): a reader without a subscription gets nothing.
        dm.saveConfig(Config.PN_CONFIGURATION, "10", true)
        // The count stays at 2, so the subscriber-only setting suppresses even a direct, non-topic
        // message.
        recibe("123456", "tpo" to "bkn", "not" to "1007", "msg" to "Otra")
        assertEquals(2, nm.allNotifications.size)
    }

    @Test
    fun theNotificationOpensTheServedArticleWholeInTheReader() {
        // Loads the stub configuration so the article is fetched from NewsServerStub.
        NewsServerStub.loadConfig(app)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        recibe("123456", "tpo" to "bkn", "id" to "8", "sec" to "2", "not" to "1007", "msg" to "Lluvias", "rsm" to "Tres colonias")
        // send() fires the PendingIntent; Robolectric records the started MainActivity, which is
        // built next from that intent.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // MainActivity hands the article's address to the reader (Utils.open).
        val abre = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component?.className == DetailActivity::class.java.name }
        val reader = Robolectric.buildActivity(DetailActivity::class.java, abre).setup().get()

        // The expected title and body come from the stub's own response for note 1007, the same id
        // the message carried under not.
        val servida = JSONObject(NewsServerStub.get("/ws/articulo/1007/1"))
        // The content is HTML, so it is rendered to plain text and trimmed before being matched as
        // a substring of a shown text.
        val texto = Utilities.fromHtml(servida.getString("contenido")).toString().trim()
        waitFor { servida.getString("titulo") in texts(reader.window.decorView) }
        assertTrue(servida.getString("titulo") in texts(reader.window.decorView))
        assertTrue(texts(reader.window.decorView).any { texto in it })
    }

    @Test
    fun tokenRefreshRegistersTheDeviceWithTheStandIn() {
        // Points every push setting at the stub's /push path and clears PN_ID_DISP, so the wait
        // below can pass only on a fresh registration.
        mapOf(Config.URL_PN_WS to NewsServerStub.base + "/push", Config.PN_RD to "RegistraDispositivo", Config.PN_ID_APP to "1",
            Config.PN_CAN to "ConfiguraAlertaNoticias", Config.PN_CPA to "ConfiguraPeriodoAlertas",
            // Utils' cached DataBaseManager may hold an earlier test's registration (a start registers the device).
            Config.PN_ID_DISP to "").forEach { (k, v) -> dm.saveConfig(k, v, true) }
        GRIDPreferences.setGRID(app, 0, "grid-push")
        Robolectric.buildService(FCMMessagingService::class.java).create().get().onNewToken("token-push")

        // Registration finishes off the test thread; a non-empty device id marks its end.
        waitFor { dm.getConfig(Config.PN_ID_DISP).isNotEmpty() }
        assertEquals("token-push", dm.getConfig(Config.PN_GCM_REG_TOKEN))
        // Asks the stub for the alert settings stored for the new device id; breaking news must be
        // enabled there and in Prefs.
        val alertas = NewsServerStub.post("/push/ObtenAlertasConfiguracion", "idDispositivo=" + dm.getConfig(Config.PN_ID_DISP),
            "application/x-www-form-urlencoded")
        assertTrue(alertas, alertas.contains("<breakingNews habilitado=\"1\"/>"))
        assertTrue(Prefs.getBreakingNewsSettings(app).enabled)
    }
}
