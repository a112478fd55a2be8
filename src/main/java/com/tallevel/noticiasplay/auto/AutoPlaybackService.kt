/*
 * Adapts the shared MusicService for the "mural" flavor by supplying its settings and hooks. It
 * reads the remote JSON config address from a string resource and the search toggle from stored
 * config on each access. It builds two pending intents that open the player, either alone or above
 * the main screen. It forwards a tab's stats fields through Utils when the tab changes.
 */
package com.tallevel.noticiasplay.auto

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.app.TaskStackBuilder
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.activities.MainActivity
import com.tallevel.noticiasplay.sharedauto.media.MusicService
import com.tallevel.noticiasplay.sharedauto.media.library.TabsDto
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils

class AutoPlaybackService : MusicService() {

    companion object {
        const val TAG = "AutoPlaybackService"
    }

    override val flavor: String get() {
        return "mural"
    }

    override val remoteJsonSource: Uri get() {
        return Uri.parse(applicationContext.getString(R.string.auto_url_config))
    }

    override fun getSingleTopActivity(): PendingIntent {
        val intent = Intent(this, PlayerActivity::class.java)
        // FLAG_UPDATE_CURRENT with request code 0 makes a repeat call update the same pending
        // intent rather than create another one.
        return PendingIntent.getActivity(
            /* context = */ this,
            /* requestCode = */ 0,
            /* intent = */ intent,
            /* flags = */
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    override fun getBackStackedActivity(): PendingIntent? {
        // Stacking MainActivity under PlayerActivity makes Back from the player return to the main
        // screen.
        return TaskStackBuilder.create(this).run {
            addNextIntent(Intent(this@AutoPlaybackService, MainActivity::class.java))
            addNextIntent(Intent(this@AutoPlaybackService, PlayerActivity::class.java))
            getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        }
    }

    override fun onTabChanged(tabDto: TabsDto.TabData) {
        val infoStats = tabDto.infostats
        // Tabs without infostats only log a warning and send nothing.
        if (infoStats == null) {
            Log.w(TAG, "onTabChanged(): infostats3 es null")
            return
        }
        Log.d(
            TAG,
            """onTabChanged(): infostats3 is3idmod:${infoStats.is3idmod}|is3idfp:${infoStats.is3idfp}|is3fechapub:${infoStats.is3fechapub}"""
        )
        Utils.sendInfostats(this, infoStats.is3idmod, infoStats.is3idfp, infoStats.is3fechapub)
    }

    override val enableSearch: Boolean get() {
        val dataManager = Utils.getDataManager(applicationContext)
        // A missing key falls back to "0", so search is on only for the exact value "1".
        return dataManager.getConfig(Config.AUTO_ENABLE_SEARCH, "0") == "1"
    }
}
