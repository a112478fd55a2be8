/*
 * Builds an OkHttp request from a URL, the stored headers and an optional body, runs it either
 * blocking or enqueued, and passes the response stream to a subclass's handleResult, which fills a
 * result map. The setters return the subclass type T, so configuration can be chained before sync
 * or async is called. A non-empty body turns the request into a POST, and the URL text decides
 * whether the body is read through a GZIP or ZIP stream. sync reports through mDownloadListener
 * via notifyResult, while async reports through the listener passed to it; both post the callback
 * to the main thread.
 */
package com.tallevel.grdroid.net

import androidx.core.util.Pair
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.zip.GZIPInputStream
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.xml.sax.SAXException

/**
 * T is meant to be the concrete subclass, because each setter returns this through an unchecked
 * cast to T, so a different T only fails where the caller uses the returned value.
 */
abstract class Downloader<T> {
    private var mConnectTimeoutMs: Int = DEFAULT_TIMEOUT_MS
    private var mReadTimeoutMs: Int = DEFAULT_TIMEOUT_MS
    /**
     * Headers accumulate on the instance across calls and are sent with addHeader, so adding the
     * same key twice sends it twice rather than replacing it.
     */
    private val mLstHeaders: MutableList<Pair<String, String>> = ArrayList()
    private var contentType = "application/x-www-form-urlencoded"
    private var mStrBody: String? = null
    private var mTag: Any? = null // Caller object or data to identify downloader or result handler

    @JvmField
    var mDownloadListener: DownloadListener? = null
    /**
     * Assigned only in sync from handleResult's return value and read later by notifyResult; if
     * sync throws before that assignment, the value from the previous call remains.
     */
    @JvmField
    var success: Boolean = false

    // Entry point for sync downloads
    fun sync(url: String?): MutableMap<String, Any> {
        var response: Response? = null
        var `in`: InputStream? = null // Null if error happens
        val downloadData = HashMap<String, Any>()
        try {
            if (Utilities.isNullorEmpty(url)) {
                throw Exception("Url null or empty, cannot perform download \$")
            }
            // Putting the tag in the map first lets handleResult and the listener identify which
            // request produced the result.
            mTag?.let { downloadData[KEY_TAG] = it }
            val requestBuilder: Request.Builder?
            val request: Request?
            if (url == null) {
                requestBuilder = null
            } else if (url.toHttpUrlOrNull() == null) {
                handleResult(null, downloadData)
                throw Exception("$url is a malformed url, returning null as response input stream.")
            } else {
                requestBuilder = Request.Builder().url(url)
            }
            if (mLstHeaders.size > 0) {
                for (header in mLstHeaders) {
                    requestBuilder!!.addHeader(header.first, header.second)
                }
            }
            // The body is sent with contentType as its media type, which defaults to form encoding
            // unless contentType() was called first.
            if (!Utilities.isNullorEmpty(mStrBody)) {
                requestBuilder?.post(mStrBody!!.toRequestBody(contentType.toMediaTypeOrNull()))
            } else {
                requestBuilder?.get()
            }
            request = requestBuilder?.build()

            // execute blocks the calling thread until the response headers arrive.
            response = request?.let { HttpClient.invoke().client.newCall(it).execute() }

            `in` = when {
                // The check uses the URL text, not response headers: "a/f.gz?v=1" does not end
                // with .gz and is read plainly, while "a/x.zip/y" contains .zip and is unzipped.
                url!!.endsWith(GZIP_EXTENSION) ->
                    GZIPInputStream(response?.body?.byteStream())
                url.contains(ZIP_EXTENSION) -> {
                    val zipInputStream = ZipInputStream(response?.body?.byteStream())
                    // Moves the stream to the first entry, so handleResult reads only that entry
                    // and later entries are ignored.
                    zipInputStream.getNextEntry()
                    zipInputStream
                }
                else -> response?.body?.byteStream()
            }

            if (response != null) {
                // Codes below 400 pass the stream: 200 or 304 reach handleResult with data, while
                // 404 or 500 pass null so the subclass can record an error.
                success = if (response.code < HttpURLConnection.HTTP_BAD_REQUEST) {
                    handleResult(`in`, downloadData)
                } else {
                    handleResult(null, downloadData)
                }
            } else {
                handleResult(null, downloadData)
            }
            `in`?.close()
        } catch (e: IOException) {
            Log.e(TAG, "IOException download(" + url + "): " + e.message)
        } catch (e: JSONException) {
            Log.e(TAG, "JSONException download(" + url + "): " + e.message)
        } catch (e: SAXException) {
            Log.e(TAG, "SAXException download(" + url + "): " + e.message)
        } catch (e: Exception) {
            Log.e(TAG, "Exception download($url): ${e.message} ${e.stackTraceToString()}")
            // Only this catch clears the listener, so IO, JSON and SAX failures still produce a
            // callback with the current success value, while any other exception produces none.
            mDownloadListener = null
        } finally {
            response?.body?.close()
            // Runs on every path, so each sync call posts exactly one notifyResult.
            notifyResult(HashMap(downloadData))
        }
        return downloadData
    }

    // Entry point for async downloads
    fun async(url: String?, downloadListener: DownloadListener?) = async(url, downloadListener, null)

    fun async(url: String?, downloadListener: DownloadListener?, tag: Any?) {
        // A null tag keeps the tag from an earlier call instead of clearing it.
        tag?.let { mTag = tag }
        val downloadData = HashMap<String, Any>()

        // Unlike sync, these validation errors reach the caller of async instead of being logged.
        if (Utilities.isNullorEmpty(url)) {
            throw Exception("Url null or empty, cannot perform download \$")
        }
        mTag?.let { downloadData[KEY_TAG] = it }

        val requestBuilder: Request.Builder?
        val request: Request?

        if (url == null) {
            requestBuilder = null
        } else if (url.toHttpUrlOrNull() == null) {
            handleResult(null, downloadData)
            throw Exception("$url is a malformed url, returning null as response input stream.")
        } else {
            requestBuilder = Request.Builder()
                .url(url)
        }

        if (mLstHeaders.isNotEmpty()) {
            mLstHeaders.forEach { header ->
                requestBuilder!!.addHeader(header.first, header.second)
            }
        }

        if (!Utilities.isNullorEmpty(mStrBody)) {

            requestBuilder?.post(mStrBody!!.toRequestBody(contentType.toMediaTypeOrNull()))
        } else {
            requestBuilder?.get()
        }

        request = requestBuilder?.build()

        request?.let {
            val call = HttpClient.invoke().client.newCall(it)
            // OkHttp runs these callbacks on a background thread, so handleResult runs there and
            // only the listener calls are posted to Main.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "Error ${e.message}")
                    CoroutineScope(Dispatchers.Main).launch {
                        downloadListener?.onDownloadReady(false, downloadData)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    // isSuccessful covers only 200–299, so a 3xx response that sync would pass to
                    // handleResult is reported here as a failure without calling it.
                    if (!response.isSuccessful) {
                        response.close()
                        CoroutineScope(Dispatchers.Main).launch {
                            downloadListener?.onDownloadReady(false, downloadData)
                        }
                        return
                    }
                    // use closes the response once this block ends, so handleResult must finish
                    // reading the stream before it returns.
                    response.use { response.run {
                        val `in` =
                            when {
                                url!!.endsWith(GZIP_EXTENSION) -> GZIPInputStream(body?.byteStream())
                                url.contains(ZIP_EXTENSION) -> {
                                    val zipInputStream =
                                        ZipInputStream(body?.byteStream())
                                    zipInputStream.getNextEntry()
                                    zipInputStream
                                }

                                else -> body?.byteStream()
                            }

                        // Its Boolean is ignored here; the listener gets true whenever
                        // handleResult returns without throwing.
                        handleResult(`in`, downloadData)
                        CoroutineScope(Dispatchers.Main).launch {
                            downloadListener?.onDownloadReady(true, downloadData)
                        }
                    } }
                }
            })
        }
    }

    // Adds header to request to execute with OkHttp. Use instance for chain calls
    fun addHeader(key: String, value: String): T {
        mLstHeaders.add(Pair(key, value))
        return this as T
    }

    fun userAgent(userAgent: String): T {
        return addHeader(H_USER_AGENT, userAgent)
    }

    fun connectTimeout(connectTimeoutMs: Int): T {
        mConnectTimeoutMs = connectTimeoutMs
        return this as T
    }

    fun readTimeout(readTimeoutMs: Int): T {
        mReadTimeoutMs = readTimeoutMs
        return this as T
    }

    fun body(strBody: String?): T {
        mStrBody = strBody
        return this as T
    }

    fun contentType(contentTypeString: String) {
        contentType = contentTypeString
    }

    // Notifies listener on handle result calls that are sync
    open fun notifyResult(downloadData: MutableMap<String, Any>) {
        // The listener is read when the coroutine runs, after sync has already returned, so a
        // listener changed in between gets this result.
        CoroutineScope(Dispatchers.Main).launch {
            Log.i(TAG, "notifyResult() mDownloadListener: $mDownloadListener")
            mDownloadListener?.let { listener ->
                listener.onDownloadReady(success, downloadData)
                // Clears the listener and the map after one callback. sync passes a copy here,
                // so the map it returns is left intact.
                mDownloadListener = null
                downloadData.clear()
            }
        }
    }

    /**
     * sync passes null for an unparseable URL, a missing response or a status of 400 or above; its
     * return value becomes success only in sync.
     */
    @Throws(IOException::class, JSONException::class, SAXException::class)
    protected abstract fun handleResult(inputStream: InputStream?,
        downloadData: HashMap<String, Any>): Boolean

    /**
     * Declared as a fun interface so a Kotlin lambda can be passed as the listener.
     */
    fun interface DownloadListener {
        fun onDownloadReady(success: Boolean, downloadData: Map<String, Any?>?)
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8; a null stream gives an empty
     * string.
     */
    protected fun inputStreamToString(inputStream: InputStream?): String =
        if (inputStream != null) String(inputStream.readBytes()) else EMPTY

    companion object {
        const val H_ACCEPT_ENCODING = "Accept-Encoding"
        const val H_CONTENT_LENGTH = "Content-Length"
        const val H_USER_AGENT = "User-Agent"
        const val H_CONTENT_TYPE = "Content-Type"
        const val KEY_ERROR = "error"
        const val KEY_TAG = "tag"

        private const val DEFAULT_TIMEOUT_MS = 10_000
        private const val GZIP_EXTENSION = ".gz"
        private const val ZIP_EXTENSION = ".zip"
        private const val ENCODING_GZIP = "gzip"
        private const val EMPTY = ""
        private const val TAG = "Downloader"
        private const val REQUEST_METHOD_GET = "GET"
        private const val REQUEST_METHOD_POST = "POST"
        const val CONTENT_TYPE_APP_JSON = "application/json"
    }
}
