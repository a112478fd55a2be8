/*
 * Runs the database migrations with version code 181 when the system reports that this app's
 * package has been replaced.
 */
package com.tallevel.noticiasplay.utilities

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class UpgradeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Every other action, including a null intent, is ignored.
        if (Intent.ACTION_MY_PACKAGE_REPLACED != intent?.action) {
            return
        }
        context?.let {
            Migrations.migrate(it, 181)
        }
    }
}
