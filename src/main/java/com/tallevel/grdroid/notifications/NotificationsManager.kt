/*
 * Builds and posts a one-off text notification. It picks the channel, builds the tap intent and
 * applies the optional colour, then posts with an id taken from the clock, so successive calls
 * usually get different ids and do not replace each other.
 */
package com.tallevel.grdroid.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Utilities

/** Simple text notifications of the library. */
object NotificationsManager {

    /**
     * Posts a notification on channel (GRPreferences' default channel when empty). A tap opens
     * url, or the app when there is none; colorRes tints it when given.
     */
    fun createNotification(ctx: Context, titulo: String?, mensaje: String?, canal: String?, url: String?, colorRes: Int = 0) {
        // canal!! is reached only when canal is neither null nor empty.
        val idCanal = if (Utilities.isNullorEmpty(canal)) GRPreferences.getString(ctx, GRPreferences.KEY_DEFAULT_CHANNEL) else canal!!
        // getLaunchIntentForPackage can return null; the notification then has no tap action.
        val intent = if (Utilities.isNullorEmpty(url)) ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        else Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // 0 means the app declares no icon. A system icon is used instead, because a notification
        // needs a small icon.
        val icono = ctx.applicationInfo.icon
        val builder = NotificationCompat.Builder(ctx, idCanal)
            .setSmallIcon(if (icono != 0) icono else android.R.drawable.stat_notify_more)
            .setContentTitle(titulo)
            .setContentText(mensaje)
            .setStyle(NotificationCompat.BigTextStyle().bigText(mensaje))
            .setAutoCancel(true)
        if (intent != null) builder.setContentIntent(
            PendingIntent.getActivity(ctx, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        )
        if (colorRes != 0) builder.color = ContextCompat.getColor(ctx, colorRes)
        try {
            // The id is the current time in ms modulo Int.MAX_VALUE, so it fits in an Int: a time
            // 1000 ms past a multiple of Int.MAX_VALUE gives id 1000.
            NotificationManagerCompat.from(ctx).notify((System.currentTimeMillis() % Int.MAX_VALUE).toInt(), builder.build())
        } catch (e: SecurityException) {
            com.tallevel.grdroid.log.Log.e("NotificationsManager", "createNotification(): " + e.message)
        }
    }
}
