/*
 * Loads a PDF for one URL and opens it as a Radaee Document, then hands the Document, or null, to
 * a listener. execute runs doInBackground on an IO coroutine and then calls onPostExecute on the
 * main thread. doInBackground reads a disk cache file named by the URL's md5 first and falls back
 * to the network, decoding gzip if the response says so. Downloaded bytes are written to the cache
 * when there is free space.
 */
package com.tallevel.noticiasplay.impresa

import android.content.Context

import com.tallevel.grdroid.conexion.Net
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.storage.AppStorage
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.interfaces.DownloadPdfFileRadaeeListener
import com.radaee.pdf.Document

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.util.zip.GZIPInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Gestiona la descarga del PDF y lo convierte en Documento Radaee.
 * Se ejecuta en CoroutineScope(IO) y cambia a Main para entregar el resultado.
 */
class DownloadPdfRadaee(
    private val context: Context,
    private val url: String,
    downloadPdfFileRadaeeListener: DownloadPdfFileRadaeeListener
) {
    /**
     * Bytes from the latest load, whether from disk or network; each doInBackground call
     * overwrites them.
     */
    private var pdfB : ByteArray? = null
    /**
     * Cache paths are this value joined directly to the md5 with no separator added, so any
     * trailing separator must already be part of it.
     */
    private val pdfPath: String?
    private val listener: DownloadPdfFileRadaeeListener = downloadPdfFileRadaeeListener
    /**
     * Set to the cache file path only when the PDF was read from disk.
     */
    private var pathDiskPDF: String? = null

    /**
     * Resolves the storage path for cached PDFs
     */
    init {
        pdfPath = AppStorage.getExternalStoragePath(context)
    }

    /**
     * After read from de web, save a copy on disk
     *
     * @param bytesPDF bytes from web service
     */
    private fun saveOnDisk(bytesPDF: ByteArray) {
        // Naming the file by the URL's md5 makes the same URL always map to the same cache file.
        AppStorage.writeFileToDisk(bytesPDF, pdfPath!!, Utilities.md5(url))
    }

    fun execute() {
        // Each call starts a fresh coroutine, and the listener is invoked only after the whole
        // load has finished.
        CoroutineScope(Dispatchers.IO).launch {
            val result = doInBackground()
            withContext(Dispatchers.Main){
                onPostExecute(result)
            }
        }
    }

    /**
     * Returns null when the URL is empty, when no bytes arrive, when a cached copy fails to open,
     * or when one of the caught exceptions occurs. It does blocking I/O, so it must run off the
     * main thread.
     */
    fun doInBackground(vararg params: Void?): Document? {
        var document: Document? = null
        var conn: URLConnection? = null
        try {
            if (Utilities.isNullorEmpty(url)) return null
            // Without a storage path the cache is skipped and pdfB stays null, which forces a
            // download.
            pdfB = if (pdfPath != null) {
                Net.getStreamAsBytes(AppStorage.getFile(pdfPath + Utilities.md5(url)))
            } else {
                null
            }
            // A missing or zero-length cache entry is treated the same as no cache.
            if (pdfB == null || pdfB!!.size == 0) {
                conn = Net.getPdfFileStream(url)
                if (conn == null) return null
                val inputStream = conn.getInputStream()

                // The comparison ignores case, so a Content-Encoding of "GZIP" also selects
                // decompression.
                val iStream =
                    when ("gzip".equals(conn.contentEncoding, ignoreCase = true)) {
                        true -> GZIPInputStream(inputStream)
                        else -> inputStream
                    }
                pdfB = Net.getStreamAsBytes(iStream)
                // A Document is built only if bytes arrived; they are cached only when storage has
                // room. Otherwise null is returned.
                if (pdfB != null && pdfB!!.size > 0) {
                    if (AppStorage.hasAvailableSpace(context)) {
                        Log.i(
                            TAG, "saveOnDisk()"
                        )
                        saveOnDisk(pdfB!!)
                    }
                    document = Document()
                    // On this path the open status is only logged, and the Document is returned
                    // whatever OpenMem reports.
                    logResult(document.OpenMem(pdfB, context.getString(R.string.pdf_key)))
                } else {
                    document = null
                }
            } else {
                pathDiskPDF = pdfPath + Utilities.md5(url)
                document = Document()
                // Zero means the PDF opened; any other value is passed to logResult.
                val estatus = document.OpenMem(pdfB, context.getString(R.string.pdf_key))
                logResult(estatus)
                // A cached copy that will not open is closed and deleted, so the next call
                // downloads the file again.
                if (estatus != 0) {
                    document.Close()
                    document = null
                    File(pdfPath + Utilities.md5(url)).delete()
                }
                Log.i(TAG, "reading from disk")
            }
        } catch (ae: AssertionError) {
            Log.w(
                TAG,
                " AE downloading pdf " + ae.message
            )
        } catch (eofe: EOFException) {
            Log.w(
                TAG,
                " EOFE downloading pdf " + eofe.message
            )
        } catch (ste: SocketTimeoutException) {
            Log.w(
                TAG,
                " STE downloading pdf " + ste.message
            )
        } catch (ioe: IOException) {
            Log.w(
                TAG,
                " IOE downloading pdf " + ioe.message
            )
        } catch (ise: IllegalStateException) {
            Log.w(
                TAG,
                " ISE downloading pdf " + ise.message
            )
        } finally {
            // Only HTTP connections are disconnected. conn is still null when the cache was used
            // or the URL was empty.
            if (conn is HttpURLConnection) {
                conn.disconnect()
            }
        }
        return document
    }

    fun onPostExecute(radaeePDF: Document?) {
        // Runs on the main thread from execute, and radaeePDF may be null.
        listener.onPdfReady(radaeePDF)
    }

    /**
     * Obtener el resultado de la apertura del PDF y mostrar un mensaje si hubo un error.
     *
     * @param estatus Estado devuelto por la apertura del PDF.
     */
    private fun logResult(estatus: Int) {
        // Zero logs nothing. The codes -1, -2, -3 and -10 each get their own message, and any
        // other value gets a generic one.
        when (estatus) {
            0 -> return
            -1 -> android.util.Log.e(
                TAG,
                "contraseña del pdf es incorrecta o no existe"
            )
            -2 -> android.util.Log.e(
                TAG,
                "unknown encryption pdf, estatus: $estatus"
            )
            -3 -> android.util.Log.e(
                TAG,
                "damaged or invalid format pdf, estatus: $estatus"
            )
            -10 -> android.util.Log.e(
                TAG,
                "access denied or invalid file path pdf, estatus: $estatus"
            )
            else -> android.util.Log.e(
                TAG, "unknown error pdf, estatus: " + estatus + " vista: "
            )
        }
    }
    companion object {
        private const val TAG = "DownloadPdfRadaee"
    }
}
