/*
 * Saves a downloaded section to the local database off the main thread. The singleton from
 * getInstance keeps a shared DataBaseManager. Each save call starts a new coroutine on the IO
 * dispatcher, which runs a runnable that writes the articles, timestamp, checksum, stats, header
 * and ad configuration for one section id.
 */
package com.tallevel.noticiasplay.utilities

import android.content.Context
import android.os.Process
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.objects.ArticuloBase
import com.tallevel.noticiasplay.objects.Header
import com.tallevel.noticiasplay.objects.Infostats3
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SaveSectionMgr private constructor() {
    fun save(
        lstArts: List<ArticuloBase>?, idPortada: Int, timestamp: Long, checksum: String?,
        is3: Infostats3?, header: Header?, adconfigs: List<AdConfig>?
    ) {
        // A fresh scope is created on every call and nothing keeps the Job, so save returns at
        // once and the caller gets no completion or error signal. Two overlapping saves run with
        // no ordering between them.
        CoroutineScope(Dispatchers.IO).launch {
            SaveSectionRunnable(lstArts, idPortada, timestamp, checksum, is3, header, adconfigs).run()
        }
    }

    private class SaveSectionRunnable(
        private val lstArts: List<ArticuloBase>?,
        private val idPortada: Int,
        private val timestamp: Long,
        private val checksum: String?,
        private val is3: Infostats3?,
        private val header: Header?,
        private val adConfigs: List<AdConfig>?
    ) : Runnable {
        override fun run() {
            // Lowers the priority of the worker thread running these writes to background level
            // before the database calls start.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
            // The writes run in this fixed order, each keyed by idPortada. The ad configuration
            // receives the id converted to a string.
            dbm.saveArticlesNT(lstArts, idPortada)
            dbm.updateSeccionTimestamp(idPortada, timestamp)
            dbm.updateChecksum(idPortada, checksum)
            dbm.addIS3ValuesSeccion(idPortada, is3, header)
            dbm.addHeaderValuesSeccion(idPortada, header)
            dbm.saveAdConfig(adConfigs, "$idPortada")
        }
    }

    companion object {
        /**
         * Filled by the first getInstance call and never replaced. save must only run after
         * getInstance, because reading an uninitialized lateinit throws.
         */
        private lateinit var dbm: DataBaseManager
        private var sInstance = SaveSectionMgr()
        fun getInstance(ctx: Context?): SaveSectionMgr {
            if (!::dbm.isInitialized) {
                // Only the context from the first call is used, and later contexts are ignored.
                dbm = Utils.getDataManager(ctx)
            }
            return sInstance
        }
    }
}
