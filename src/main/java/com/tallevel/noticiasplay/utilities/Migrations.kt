package com.tallevel.noticiasplay.utilities

import android.content.Context
import com.tallevel.grdroid.log.Log

/**
 * Registra hasta que version (versionCode) se migraron los datos de la app.
 */
object Migrations {

    private const val TAG = "Migrations"

    /**
     * Al actualizarse la app (UpgradeReceiver): migra desde la ultima version registrada hasta
     * versionCode. No hay pasos de migracion pendientes; solo se registra la version.
     */
    fun migrate(ctx: Context, versionCode: Int) {
        val latest = Prefs.getLatestMigration(ctx)
        Log.d(TAG, "migrate() $latest -> $versionCode")
        if (latest < versionCode) Prefs.setLatestMigration(ctx, versionCode)
    }

    /**
     * Registra versionCode como la ultima migracion; con onlyIfNewer no baja una version ya
     * registrada.
     */
    fun setLatest(ctx: Context, versionCode: Int, onlyIfNewer: Boolean) {
        if (!onlyIfNewer || Prefs.getLatestMigration(ctx) < versionCode) {
            Prefs.setLatestMigration(ctx, versionCode)
        }
    }
}
