package com.tallevel.noticiasplay.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Recibe el aviso NEWS_UPDATED de DownloadNewsWorker y llama a onNewsUpdated. */
class NewsBroadcastReceiver(private val onNewsUpdated: () -> Unit) : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        onNewsUpdated()
    }
}
