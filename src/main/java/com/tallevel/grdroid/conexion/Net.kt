package com.tallevel.grdroid.conexion

import android.content.ContentValues
import android.util.Xml
import com.tallevel.grdroid.interfaces.DownloadListener
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.parsers.JSONParser
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.xml.sax.ContentHandler
import org.xml.sax.InputSource

/**
 * The library's HTTP requests. With params the request is a POST of the params as a form
 * (application/x-www-form-urlencoded), or of the value under the key "" as the raw body with the
 * given content type; without params it is a GET. XML answers go through a namespace-aware SAX
 * parser to the given ContentHandler.
 */
object Net {
    private const val TAG = "Net"
    private const val FORM = "application/x-www-form-urlencoded"
    private var timeout = 15_000

    fun setConectionsTiemout(millis: Int) {
        timeout = millis
    }

    /** ContentValues from key, value, key, value...; values are kept as text. */
    fun buildContentValues(vararg keyValues: Any?): ContentValues {
        val cv = ContentValues()
        for (i in 0 until keyValues.size - 1 step 2) cv.put(keyValues[i].toString(), keyValues[i + 1]?.toString())
        return cv
    }

    fun downloadXML(url: String?, enc: Xml.Encoding, ch: ContentHandler?, dl: DownloadListener?) =
        downloadXML(url, enc, ch, null, null, FORM, dl)

    fun downloadXML(url: String?, enc: Xml.Encoding, ch: ContentHandler?, ua: String?, dl: DownloadListener?) =
        downloadXML(url, enc, ch, null, ua, FORM, dl)

    fun downloadXML(url: String?, enc: Xml.Encoding, ch: ContentHandler?, params: ContentValues?, ua: String?, dl: DownloadListener?) =
        downloadXML(url, enc, ch, params, ua, FORM, dl)

    /**
     * Downloads and parses on an IO thread, then tells dl on the main thread: onXMLReady,
     * notifyDownloadFinished(COMPLETED/FAILED), then onDownloadObject(ch) or onError(cause).
     */
    fun downloadXML(url: String?, enc: Xml.Encoding, ch: ContentHandler?, params: ContentValues?, ua: String?,
                    contentType: String?, dl: DownloadListener?) {
        CoroutineScope(Dispatchers.IO).launch {
            val error = try {
                xml(url, enc, ch, params, ua, contentType)
                null
            } catch (e: Exception) {
                Log.e(TAG, "downloadXML($url): $e")
                e
            }
            withContext(Dispatchers.Main) {
                dl?.onXMLReady(error == null)
                dl?.notifyDownloadFinished(if (error == null) DownloadListener.COMPLETED else DownloadListener.FAILED)
                if (error == null) dl?.onDownloadObject(ch) else dl?.onError(error)
            }
        }
    }

    /** Blocking downloadXML; true when the document was fetched and parsed. */
    @JvmOverloads
    fun downloadSyncXML(url: String?, enc: Xml.Encoding, ch: ContentHandler?, params: ContentValues? = null, ua: String? = null): Boolean =
        try {
            xml(url, enc, ch, params, ua, FORM)
            true
        } catch (e: Exception) {
            Log.e(TAG, "downloadSyncXML($url): $e")
            false
        }

    /** Blocking JSON download given to parser; true when fetched and parsed. */
    fun downloadSyncJSON(url: String?, headers: ContentValues?, parser: JSONParser): Boolean =
        json(url, headers)?.let { parser.parse(it) } ?: false

    /** Blocking JSON download copied into destino; true when fetched. */
    fun downloadSyncJSON(url: String?, headers: ContentValues?, destino: JSONObject): Boolean {
        val json = json(url, headers) ?: return false
        json.keys().forEach { destino.put(it, json.get(it)) }
        return true
    }

    /** The document at url; an answer that is an array arrives as {"array": [...]}. */
    private fun json(url: String?, headers: ContentValues?): JSONObject? = try {
        val texto = open(url, null, null, null, headers).use { it.readBytes().toString(Charsets.UTF_8) }.trim()
        if (texto.startsWith("[")) JSONObject().put("array", JSONArray(texto)) else JSONObject(texto)
    } catch (e: Exception) {
        Log.e(TAG, "downloadSyncJSON($url): $e")
        null
    }

    fun getStreamAsBytes(file: File): ByteArray? = if (file.isFile) file.readBytes() else null

    fun getStreamAsBytes(input: InputStream?): ByteArray? = input?.use { it.readBytes() }

    /** An open connection to a PDF (the caller reads it and handles gzip), or null on error. */
    fun getPdfFileStream(url: String?): HttpURLConnection? = try {
        connect(url!!, null, null, null, ContentValues().apply { put("Accept-Encoding", "gzip") })
    } catch (e: Exception) {
        Log.e(TAG, "getPdfFileStream($url): $e")
        null
    }

    /** Writes the body at url into out, then closes out; true when it was all written. */
    fun downloadFile(out: OutputStream, url: String?): Boolean = try {
        out.use { o -> open(url, null, null, null, null).use { it.copyTo(o) } }
        true
    } catch (e: Exception) {
        Log.e(TAG, "downloadFile($url): $e")
        false
    }

    private fun xml(url: String?, enc: Xml.Encoding, ch: ContentHandler?, params: ContentValues?, ua: String?, contentType: String?) {
        open(url, params, ua, contentType, null).use { input ->
            if (ch == null) return
            val reader = SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
            reader.contentHandler = ch
            reader.parse(InputSource(input).apply { encoding = enc.name.replace('_', '-') })
        }
    }

    private fun open(url: String?, params: ContentValues?, ua: String?, contentType: String?, headers: ContentValues?): InputStream {
        val conn = connect(url ?: throw IllegalArgumentException("url nula"), params, ua, contentType, headers)
        val input = conn.inputStream
        return if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(input) else input
    }

    /** Connects and checks the status: an answer of 400 or more throws. */
    private fun connect(url: String, params: ContentValues?, ua: String?, contentType: String?, headers: ContentValues?): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        if (ua != null) conn.setRequestProperty("User-Agent", ua)
        headers?.keySet()?.forEach { conn.setRequestProperty(it, headers.getAsString(it)) }
        if (params != null) {
            val body = params.getAsString("") ?: params.keySet().joinToString("&") {
                URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(params.getAsString(it) ?: "", "UTF-8")
            }
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", (contentType ?: FORM) + "; charset=utf-8")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        if (conn.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
            conn.disconnect()
            throw java.io.IOException("HTTP ${conn.responseCode} $url")
        }
        return conn
    }
}
