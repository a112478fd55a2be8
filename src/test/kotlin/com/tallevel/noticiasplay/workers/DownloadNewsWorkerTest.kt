/*
 * Runs DownloadNewsWorker under the test WorkManager against the local news server. A first run on
 * mobile data is skipped but must re-enqueue itself after one period. Switching to Wi-Fi and
 * marking that delay as met makes the next run download the sections, broadcast once and enqueue
 * again. Static worker flags are reset before and after, so runs started by other tests don't
 * interfere.
 */
package com.tallevel.noticiasplay.workers

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.tallevel.noticiasplay.stubs.NewsServerStub
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class DownloadNewsWorkerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls every 50 ms for up to 30 s, then asserts once more so a timeout fails the test.
     */
    private fun espera(done: () -> Boolean) {
        val limite = System.currentTimeMillis() + 30_000
        while (!done() && System.currentTimeMillis() < limite) Thread.sleep(50)
        assertTrue(done())
    }

    private fun avisos() = shadowOf(app).broadcastIntents.count { it.action == DownloadNewsWorker.ACTION }

    @Test
    fun skippedRunKeepsTheLoopAndTheNextRunDownloadsAndBroadcasts() {
        // An earlier test's start may still retry its enqueue, retryDelay apart: while running is set, the next retry
        // enqueues nothing and ends its chain.
        DownloadNewsWorker.running = true
        // The extra 500 ms lets a retry due at retryDelay fire while running is still set.
        Thread.sleep(DownloadNewsWorker.retryDelay + 500)
        DownloadNewsWorker.running = false
        DownloadNewsWorker.scheduled = false
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        val wm = WorkManager.getInstance(app)
        // singleOrNull gives null both when no request is ENQUEUED and when more than one is.
        fun pendiente() = wm.getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get().singleOrNull()
        val dm = Utils.getDataManager(app)
        val base = NewsServerStub.base
        // Points the three section feeds at the local server's stub data.
        dm.saveConfig(Config.URL_SECCIONES_TR, "$base/secciones/tr.json", true)
        dm.saveConfig(Config.URL_SECCIONES_VIDEO, "$base/secciones/video.json", true)
        dm.saveConfig(Config.URL_SECCIONES_PARA_TI, "$base/secciones/parati.json", true)
        try {
            // On mobile data (Robolectric's default network) the default "Solo Wi-Fi" mode skips the run.
            DownloadNewsWorker.shouldLoop = true
            DownloadNewsWorker.enqueueWork(app)
            espera { DownloadNewsWorker.scheduled }
            val siguiente = pendiente()!!
            // The skipped run queued its successor with an initial delay equal to period, and it
            // sent no broadcast.
            assertEquals(DownloadNewsWorker.period, siguiente.initialDelayMillis)
            assertEquals(0, avisos())

            // On Wi-Fi, once the period is over, the sections are downloaded and NEWS_UPDATED is sent.
            val cm = app.getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
            // Marks the pending request's delay as met, so it runs without waiting out the period.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(siguiente.id)
            espera { avisos() == 1 }
            assertTrue(dm.getArticleCount(2) > 0)
            // The loop continues: scheduled is set again and a new request is pending.
            espera { DownloadNewsWorker.scheduled && pendiente() != null }
        } finally {
            DownloadNewsWorker.shouldLoop = false
            DownloadNewsWorker.scheduled = false
            // Drops this test's WorkManager instance from the static slot.
            WorkManagerImpl.setDelegate(null)
        }
    }
}
