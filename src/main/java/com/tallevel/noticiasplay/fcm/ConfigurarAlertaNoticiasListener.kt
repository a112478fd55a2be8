package com.tallevel.noticiasplay.fcm

import android.content.ContentValues
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log

/** Respuesta de ConfiguraAlertaNoticias (leida en cv): tipo "1" es exito; solo se registra. */
class ConfigurarAlertaNoticiasListener(private val cv: ContentValues) : DownloadListener {

    override fun onXMLReady(success: Boolean) {
        Log.d("PushNotification", "ConfiguraAlertaNoticias: ${success && cv.getAsString("tipo") == "1"}")
    }
}
