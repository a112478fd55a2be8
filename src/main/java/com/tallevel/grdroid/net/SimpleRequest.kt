package com.tallevel.grdroid.net

import android.content.ContentValues
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

/** A plain blocking GET with the given request headers. */
object SimpleRequest {

    class Response(val data: ByteArray)

    /** The body (gunzipped when the server gzipped it); an error status throws IOException. */
    @Throws(IOException::class)
    fun get(url: String?, headers: ContentValues?): Response {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            headers?.keySet()?.forEach { conn.setRequestProperty(it, headers.getAsString(it)) }
            if (conn.responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) throw IOException("HTTP ${conn.responseCode} $url")
            val input = if ("gzip".equals(conn.contentEncoding, true)) GZIPInputStream(conn.inputStream) else conn.inputStream
            return Response(input.use { it.readBytes() })
        } finally {
            conn.disconnect()
        }
    }
}
