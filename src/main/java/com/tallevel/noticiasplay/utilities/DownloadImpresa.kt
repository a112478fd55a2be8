/*
 * Downloads the print edition's section list on an IO coroutine and stores the sections and their
 * pages in the data manager. For today's edition it first fetches a server timestamp and reuses
 * the stored sections when that timestamp is unchanged and pages exist. The companion flags
 * downloading and saving are checked and set under a lock, so across all instances only one
 * download and one page save can run at a time. The stored timestamp is set to "0" before the
 * pages are written and replaced by the new value only after saveAllPages succeeds, so an
 * unfinished save leaves the cache marked stale. The listener gets onXMLReady(true) on the main
 * thread at the end, even when the download was skipped.
 */
package com.tallevel.noticiasplay.utilities

import android.content.ContentValues
import android.content.Context
import android.util.Xml
import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.objects.ImpresaSeccion
import com.tallevel.noticiasplay.parser.BasicContentHandler
import com.tallevel.noticiasplay.parser.SeccionEIContentHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Handles the download of Daily Print Edition sections and pages */
class DownloadImpresa(
    private val mContext: Context?,
    private val url: String?,
    private val fecha: String?,
    seccionesEI: MutableList<ImpresaSeccion>?,
    private val isToday: Boolean,
    var dListener: DownloadListener?
) {
    /**
     * A list passed to the constructor is kept by reference and cleared and refilled in place, so
     * the caller sees the result; otherwise an empty list is used.
     */
    private var seccionesEI: MutableList<ImpresaSeccion> = ArrayList()

    init {
        if (seccionesEI != null) {
            this.seccionesEI = seccionesEI
        }
    }

    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            // If another download is running, everything is skipped and only the listener is
            // called.
            if (tryStartDownload()) {
                val dataBase = Utils.getDataManager(mContext)
                var status: Boolean = false
                var tsNew: String? = ""
                val value = ContentValues()

                // Only today's edition fetches a timestamp. For other days value stays empty and
                // tsNew stays "", and the cache check below requires isToday, so those days always
                // download.
                if (this@DownloadImpresa.isToday) {
                    //Download the timestamp first
                    val url =
                        Utils.getDataManager(
                            mContext
                        ).getConfig(Config.URL_IMPRESA) + "/" + fecha + TIMESTAMP_XML
                    Log.i(TAG, "DownloadImpresa TIMESTAMP_XML url : $url")
                    //Returns a content value with the timestamp in it
                    Net.downloadSyncXML(url, Xml.Encoding.UTF_8, BasicContentHandler(value))
                }
                if (value.containsKey(TAG_TIMESTAMP)) {
                    tsNew = value.getAsString(TAG_TIMESTAMP) //Update original timestamp for data manager
                }

                val tsOld = dataBase.getConfig(Config.VAL_EI_TIMESTAMP)
                // True when the database holds no pages for this day.
                var lNewPaginas = dataBase.getPaginasCount(
                    this@DownloadImpresa.isToday
                ) == 0

                // The cache is reused only when all of these hold: the edition is today's, a
                // stored timestamp exists, the server timestamp is missing or equal ignoring case,
                // and pages exist. With tsOld "A" and tsNew "" or "a" the cache is used; with
                // tsNew "B" the download runs.
                if (this@DownloadImpresa.isToday && !Utilities.isNullorEmpty(tsOld)
                    && (Utilities.isNullorEmpty(tsNew) || tsNew.equals(
                        tsOld,
                        ignoreCase = true
                    )) && !lNewPaginas
                ) {
                    if (this@DownloadImpresa.isToday) {
                        this@DownloadImpresa.seccionesEI.clear()
                        //Retrieve the sections without the pages
                        val secciones =
                            dataBase.getSeccionesSinPaginas(this@DownloadImpresa.isToday)
                        // The sections are loaded without their pages. lNewPaginas is false on
                        // this path, so status stays false and nothing is rewritten.
                        this@DownloadImpresa.seccionesEI.addAll(secciones)
                    }
                } else {
                    // This url is the constructor property; the timestamp url was local to the
                    // block above.
                    Log.i(TAG, "DownloadImpresa ZIP url : $url")
                    this@DownloadImpresa.seccionesEI.clear()
                    lNewPaginas = true
                    Net.downloadSyncXML(
                        url, Xml.Encoding.UTF_8,
                        SeccionEIContentHandler(seccionesEI)
                    )
                }

                // status becomes true only on the download path, and only if parsing produced at
                // least one section.
                if (lNewPaginas && !Utils.isNullorEmptyList(this@DownloadImpresa.seccionesEI)) {
                    status = true
                }

                if (!this@DownloadImpresa.seccionesEI.isNullOrEmpty() && status) {
                    // The old edition is deleted before the new sections are saved. The timestamp
                    // "0" marks the pages as not yet saved.
                    dataBase.deleteEdicionImpresa(this@DownloadImpresa.isToday)
                    dataBase.saveSeccionesEI(this@DownloadImpresa.seccionesEI, this@DownloadImpresa.isToday)
                    if (this@DownloadImpresa.isToday) {
                        dataBase.saveConfig(
                            Config.VAL_EI_TIMESTAMP,
                            "0",
                            true
                        )
                    }
                    // The download flag is released before the pages are saved, so a new download
                    // can start while a save is still running.
                    downloading = false
                    // The snapshot lets the save work on a fixed list while a later start() clears
                    // and refills seccionesEI.
                    val secciones = ArrayList<ImpresaSeccion?>(this@DownloadImpresa.seccionesEI)
                    //Create a copy to avoid collisions
                    val newTs = tsNew
                    val day = this@DownloadImpresa.isToday
                    // If a save is already running, this batch's pages are not saved and the
                    // timestamp stays "0".
                    if (tryStartSaving()) {
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                DownloadImpresa.Companion.saving = true
                                if (!Utils.isNullorEmptyList(secciones)) {
                                    val done = dataBase.saveAllPages(secciones, day)
                                    // The new timestamp is written only when it is non-empty,
                                    // saveAllPages returned true and the edition is today's.
                                    if (!Utilities.isNullorEmpty(newTs)
                                        && done && day
                                    ) {
                                        dataBase.saveConfig(
                                            Config.VAL_EI_TIMESTAMP,
                                            newTs,
                                            true
                                        )
                                    }
                                }
                                DownloadImpresa.Companion.saving = false
                            } catch (e: Exception) {
                                Log.e(
                                    TAG,
                                    "SEIT, Ex saving to DB " + e.message
                                )
                                // The flag is reset on failure too, so an exception does not block
                                // later saves.
                                DownloadImpresa.Companion.saving = false
                            }
                        }
                    }
                } else {
                    // Releases the download flag when there is nothing new to store.
                    downloading = false
                }
            }
            // The listener always receives true, whatever the outcome of the download or the save.
            withContext(Dispatchers.Main) {
                dListener?.onXMLReady(true)
            }
        }
    }

    companion object {
        private const val TAG = "DownloadImpresa"
        private const val INDEX_XML = "/index.xml"
        private const val TIMESTAMP_XML = "/timestamp.xml"
        private const val TAG_TIMESTAMP = "timestamp"
        @Volatile
        private var downloading = false
        @Volatile
        private var saving = false

        /**
         * Both check and set happen under the companion's lock, so two concurrent start() calls
         * cannot both get true.
         */
        @Synchronized
        private fun tryStartDownload(): Boolean {
            if (downloading) return false
            downloading = true
            return true
        }

        @Synchronized
        private fun tryStartSaving(): Boolean {
            if (saving) return false
            saving = true
            return true
        }
    }
}
