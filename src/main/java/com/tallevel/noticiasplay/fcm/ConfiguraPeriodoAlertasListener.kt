package com.tallevel.noticiasplay.fcm

import android.content.ContentValues
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.noticiasplay.interfaces.NoMolestarListener

/**
 * Respuesta de ConfiguraPeriodoAlertas (leida en cv por FCMContentHandler): tipo "1" es exito. Avisa
 * a nmListener con el resultado y si el periodo quedo habilitado.
 */
class ConfiguraPeriodoAlertasListener(
    private val cv: ContentValues,
    private val nmListener: NoMolestarListener?,
    private val enabled: Boolean
) : DownloadListener {

    override fun onXMLReady(success: Boolean) {
        val ok = success && cv.getAsString("tipo") == "1"
        Log.d("PushNotification", "ConfiguraPeriodoAlertas: $ok")
        nmListener?.onNoMolestarConfigurado(ok, enabled)
    }
}
