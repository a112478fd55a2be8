package com.tallevel.grshare

import android.content.ContentValues
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object Util {
    const val ENCODING_BASE64 = "base64"

    @JvmStatic
    fun getDensity(ctx: Context): Float = ctx.resources.displayMetrics.density

    /**
     * Pairs of key and value, e.g. ("a", "1", "b", null) gives {a=1, b=null}.
     */
    @JvmStatic
    fun buildContentValues(vararg params: String?): ContentValues {
        val cv = ContentValues()
        for (i in 0 until params.size - 1 step 2) {
            cv.put(params[i], params[i + 1])
        }
        return cv
    }

    /**
     * Opens a connection to url; with params the request is a form POST of them. The caller reads
     * the response and disconnects.
     */
    @JvmStatic
    fun getConnection(url: String?, params: ContentValues?, userAgent: String?, timeout: Int?): HttpURLConnection? {
        if (url.isNullOrEmpty()) return null
        val uc = URL(url).openConnection() as HttpURLConnection
        uc.connectTimeout = timeout ?: 6000
        uc.readTimeout = timeout ?: 6000
        userAgent?.let { uc.setRequestProperty("User-Agent", it) }
        if (params != null) {
            val body = params.keySet().joinToString("&") {
                URLEncoder.encode(it, "UTF-8") + "=" + URLEncoder.encode(params.getAsString(it) ?: "", "UTF-8")
            }
            uc.requestMethod = "POST"
            uc.doOutput = true
            uc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            try {
                uc.outputStream.use { it.write(body.toByteArray()) }
            } catch (e: Exception) {
                uc.disconnect()
                throw e
            }
        }
        return uc
    }

    @JvmStatic
    fun disconnect(conn: HttpURLConnection?) {
        conn?.disconnect()
    }

    /**
     * Index of tag in tagGroup ignoring case, or -1.
     */
    @JvmStatic
    fun findTag(tagGroup: Array<String>, tag: String?): Int =
        tagGroup.indexOfFirst { it.equals(tag, ignoreCase = true) }
}
