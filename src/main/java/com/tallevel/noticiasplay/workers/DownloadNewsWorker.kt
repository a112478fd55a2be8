package com.tallevel.noticiasplay.workers

import android.content.Context
import android.content.Intent
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tallevel.noticiasplay.utilities.DownloadNews
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

//Worker que baja noticias en segundo plano; si shouldLoop está activo se vuelve a encolar cada period.
class DownloadNewsWorker(appContext: Context, workerParams: WorkerParameters) :
    Worker(appContext, workerParams) {

    companion object{
        /* Acción del broadcast que avisa que las noticias se actualizaron. */
        const val ACTION = "com.tallevel.noticiasplay.services.NEWS_UPDATED"
        const val retryLimit = 2
        var retryCounter = 0
        var running = false; var scheduled = false
        var shouldLoop = false
        //Tiempo entre descargas en background.
        var period = 1000L * 60L //1 minuto.
        var retryDelay = 1000L * 5L //5 segundos.

        fun broadcast(context: Context) {
            // Clear running before announcing, so a later enqueueWork isn't skipped.
            running = false
            context.sendBroadcast(Intent(ACTION))
        }

        //Delegado a WorkManager que se asegura de que el worker se ejecute.
        fun enqueueWork(context: Context, addDelay: Boolean = false) {
            try {
                // Enqueue only while no run is active or pending. running stays true from doWork
                // until the run ends, downloaded or skipped.
                if (!running && !scheduled) {
                    //Construir work request.
                    val builder = OneTimeWorkRequest.Builder(DownloadNewsWorker::class.java)
                    if (addDelay)
                        // A looping run starts after period, 60,000 ms by default.
                        builder.setInitialDelay(period, TimeUnit.MILLISECONDS)
                    //WorkManager encola y ejecuta el worker cuando sea posible.
                    WorkManager.getInstance(context).enqueue(builder.build())
                    // A delayed looping run stays pending until doWork starts.
                    if (addDelay) scheduled = true
                    // Reset only after a successful enqueue, so earlier failures don't reduce the
                    // retries left.
                    retryCounter = 0 //Reinicar contador para reintentos.
                }
            }catch (e: IllegalStateException){
                //Reintentar tras retryDelay, hasta retryLimit veces.
                CoroutineScope(Dispatchers.IO).launch {
                    delay(retryDelay)
                    // With retryLimit 2, a failing enqueue is retried at most twice, 5 s apart,
                    // then the counter is reset.
                    retryCounter++
                    if (retryCounter <= retryLimit)
                        enqueueWork(context, addDelay)
                    else
                        retryCounter = 0
                }
            }
        }
    }

    //Descargador de noticias.
    private var downloadNews: DownloadNews? = null
    //Se ejecuta al llamar enqueueWork.
    override fun doWork(): Result {
        running = true; scheduled = false
        downloadNews = DownloadNews(applicationContext).apply {
            start {
                DownloadNewsWorker.running = false
                if (shouldLoop) {
                    // enqueueWork marks scheduled itself once the delayed request is enqueued,
                    // so a failed enqueue leaves it clear for the retry.
                    enqueueWork(applicationContext, true)
                }
            }
        }
        return Result.success()
    }
}
