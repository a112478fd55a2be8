/*
 * start returns at once; the download runs in a fresh CoroutineScope that isn't bound to any
 * screen or lifecycle.
 */
package com.tallevel.noticiasplay.utilities

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Descarga un audio (url) al archivo dest; avisa onXMLReady(exito) en el hilo principal. */
class DownloadAudio(private val url: String?, private val dest: String, private val listener: DownloadListener?) {

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            val file = File(dest)
            file.parentFile?.mkdirs()
            // Opening the stream creates dest or truncates an existing file. On failure the file
            // is deleted, so a false result doesn't leave a partial audio behind.
            val success = file.outputStream().use { Net.downloadFile(it, url) }
            if (!success) file.delete()
            Log.d(TAG, "download $url -> $dest: $success")
            withContext(Dispatchers.Main) { listener?.onXMLReady(success) }
        }
    }

    companion object {
        private const val TAG = "DownloadAudio"
    }
}
