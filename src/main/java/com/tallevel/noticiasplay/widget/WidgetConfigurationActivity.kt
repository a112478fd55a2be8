/*
 * Sends an update broadcast to each of the app's widget providers that has widgets placed, listing
 * their ids, so that provider refreshes them.
 */
package com.tallevel.noticiasplay.widget

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

class WidgetConfigurationActivity {

    companion object {
        /**
         * Pide a cada widget de la app en pantalla que se actualice con las noticias nuevas.
         */
        @JvmStatic
        fun updateDataOnWidget(ctx: Context) {
            val manager = AppWidgetManager.getInstance(ctx) ?: return
            for (provider in manager.getInstalledProvidersForPackage(ctx.packageName, null)) {
                val ids = manager.getAppWidgetIds(provider.provider)
                // Providers with no widget placed are skipped, so no broadcast goes out with an
                // empty id list.
                if (ids.isEmpty()) continue
                ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .setComponent(provider.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            }
        }
    }
}
