/*
 * Posts one notification through NotificationsManager.createNotification and checks its channel,
 * its text, and that tapping it fires an ACTION_VIEW intent for the given URL.
 */
package com.tallevel.grdroid.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsManagerTest {

    @Test
    fun notificationIsPostedAndOpensItsUrl() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        NotificationsManager.createNotification(ctx, "Noticias", "Hay una nueva versión", "breaking_news", "http://127.0.0.1/app")

        val manager = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // single() fails if zero or several notifications were posted.
        val notificacion = manager.allNotifications.single()
        assertEquals("breaking_news", notificacion.channelId)
        assertEquals("Hay una nueva versión", shadowOf(notificacion).contentText)
        // savedIntent reads back the intent wrapped in the notification's content PendingIntent.
        val intent = shadowOf(notificacion.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://127.0.0.1/app", intent.dataString)
    }
}
