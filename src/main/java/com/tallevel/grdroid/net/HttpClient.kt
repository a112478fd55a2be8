/*
 * Holds one lazily built OkHttpClient for the app, together with the settings used to build it: a
 * disk cache, connect and read timeouts, a user-agent supplier and a switch for event logging.
 * Calling the object (invoke) builds the client the first time. Each setter stores its value and,
 * if the client already exists, replaces it with a copy rebuilt through newBuilder, so the cache,
 * timeouts and event listener apply whether they are set before or after the first invoke. Every
 * request passes through CustomInterceptor, which forces a Cache-Control header and fills in a
 * missing User-Agent. The client getter throws unless invoke has run first.
 */
package com.tallevel.grdroid.net

import com.tallevel.grdroid.log.Log
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

object HttpClient {

    private const val TAG = "OkHttpClient"
    /**
     * Null until the first invoke. Setters never change it in place but swap in a new client built
     * from it, so a reference taken earlier from client keeps the old settings.
     */
    private var httpClient: OkHttpClient? = null

    /**
     * Both timeouts are in milliseconds, and null leaves OkHttp's own default in place. They are
     * stored so that a client built later by invoke picks up a value set beforehand.
     */
    private var connectTimeout: Long? = null
    private var readTimeout: Long? = null

    /**
     * CustomInterceptor reads this on every request, so replacing it takes effect without
     * rebuilding the client.
     */
    @JvmField
    var userAgentFactory : () -> String = { getUserAgent() }

    fun setUserAgentFactory(factory: () -> String) { userAgentFactory = factory }

    // Indicates when network is available
    @JvmField
    var networkIsAvailable = true

    fun setNetworkIsAvailable(available: Boolean) { networkIsAvailable = available }

    private var cache: Cache? = null
    private var enableEventListener = false

    operator fun invoke() : HttpClient {
        // The client is built only once, and later calls just return the object. Settings changed
        // afterwards reach the client only through the setters' rebuilds.
        if (httpClient == null) {
            // created with HEADERS level but not added to the client
            val loggingInterceptor = HttpLoggingInterceptor { message -> Log.d(TAG, message) }.apply {
                setLevel(HttpLoggingInterceptor.Level.HEADERS)
            }

            val customInterceptor = CustomInterceptor()

            httpClient = OkHttpClient.Builder()
                .addInterceptor(customInterceptor)
                .cache(cache)
                .apply {
                    if (enableEventListener) {
                        eventListener(CustomEventListener())
                    }
                    connectTimeout?.let { connectTimeout(it, TimeUnit.MILLISECONDS) }
                    readTimeout?.let { readTimeout(it, TimeUnit.MILLISECONDS) }
                }
                .build()
        }

        // This runs on every invoke, not only on the first build.
        Log.d(TAG, if (cache == null) "Cache no habilitado" else "Cache habilitado")
        return this
    }

    fun setUpCache(cacheLocation: File) {
        // The maximum cache size on disk is 150 * 1024 * 1024 = 157,286,400 bytes.
        cache = Cache(cacheLocation, (150 * 1024 * 1024).toLong()) // 150MB
        // If no client exists yet, the cache is only stored here and is applied later when invoke
        // builds the client.
        httpClient?.run {
            httpClient = newBuilder()
                .cache(cache)
                .build()
        }
    }

    fun setConnectTimeout(timeoutMilliseconds: Long) {
        Log.d(TAG, "set connect timeout to $timeoutMilliseconds seconds")
        connectTimeout = timeoutMilliseconds
        // The rebuild happens only if invoke has already created the client; otherwise the stored
        // value is used at build time.
        connectTimeout?.run {
            httpClient?.let {
                Log.d(TAG, "http client rebuilt with new timeout")
                httpClient = it.newBuilder().connectTimeout(this, TimeUnit.MILLISECONDS).build()
            }
        }
    }

    fun setReadTimeout(timeoutMilliseconds: Long) {
        Log.d(TAG, "set read timeout to $timeoutMilliseconds seconds")
        readTimeout = timeoutMilliseconds
        readTimeout?.run {
            httpClient?.let {
                Log.d(TAG, "http client rebuilt with new timeout")
                httpClient = it.newBuilder().readTimeout(this, TimeUnit.MILLISECONDS).build()
            }
        }
    }

    fun enableEventLoggingToFile(enable: Boolean) {
        enableEventListener = enable
        httpClient?.run {
            // Turning logging off installs EmptyEventListener, whose callbacks are the base
            // class's no-ops, instead of leaving the file-logging listener attached.
            httpClient =  when (enable) {
                true -> newBuilder().eventListener(CustomEventListener()).build()
                false -> newBuilder().eventListener(EmptyEventListener()).build() // turn off logging
            }
        }
    }

    @get:Throws(IllegalStateException::class)
    val client: OkHttpClient get() {
        // The error is logged before the exception is thrown, so the misuse also shows up in
        // logcat.
        if (httpClient == null) {
            Log.e(TAG,"OkHttpClient was not initialized. Do not call getClient() directly, but after invoking HttpClient.")
        }
        return httpClient ?: throw UninitializedPropertyAccessException("lateinit property httpClient has not been initialized")
    }

    /* Interceptors */

    class CustomInterceptor : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val originalRequest = chain.request()

            val agent = originalRequest.header("User-Agent")
            // The builder copies the original request. Calling header() below replaces any
            // Cache-Control value the caller set, so every request asks for responses no older
            // than 180 seconds.
            val requestBuilder = originalRequest.newBuilder()

            // override cache headers
            requestBuilder.header("Cache-Control", "max-age=180")

            // Only requests without their own User-Agent get one added, so a caller-supplied value
            // is kept.
            if (agent == null) {
                userAgentFactory()?.let {
                    requestBuilder.addHeader("User-Agent", it)
                } ?: run {
                    requestBuilder.addHeader("User-Agent", getUserAgent())
                }

            }
            return chain.proceed(requestBuilder.build())
        }

        private fun printTlsAndCipherSuiteInfo(response: Response?) {
            response?.handshake?.run {
                Log.v(TAG, "TLS: ${tlsVersion}, CipherSuite: ${cipherSuite}")
            }
        }
    }

    /* Utils */

    fun getUserAgent(): String {
        // If reading the property throws, for example with a SecurityException, a fixed fallback
        // string is returned instead.
        return try {
            System.getProperty("http.agent")
        } catch (e: Exception) {
            "okhttp/Android"
        }
    }

    /* Event listener */

    class CustomEventListener : EventListener() {

        override fun callStart(call: Call) {
            // Inside this class, TAG resolves to the companion's "CustomEventListener" rather than
            // the outer "OkHttpClient". Each callback writes the same line both to logcat and to
            // the file through Log.logToFile.
            val message = "callStart.\t${call.request().url}"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun callEnd(call: Call) {
            val message = "callEnd.\t${call.request().url}"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun callFailed(call: Call, ioe: IOException) {
            // The exception's text is appended so the log file shows why the call failed.
            val message = "callFailed.\t${call.request().url} $ioe"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun dnsStart(call: Call, domainName: String) {
            val message = "dnsStart.\t$domainName"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
            // Only the host name is logged; the resolved addresses are not.
            val message = "dnsEnd.\t$domainName"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
            val message = "connectStart.\t$inetSocketAddress"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun connectEnd(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?) {
            val message = "connectEnd.\t$inetSocketAddress"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        override fun connectFailed(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy, protocol: Protocol?, ioe: IOException) {
            val message = "connectFailed.\t$inetSocketAddress"
            Log.d(TAG, message)
            Log.logToFile(message)
        }

        companion object {
            const val TAG = "CustomEventListener"
        }
    }
    /**
     * This listener overrides nothing, so every event is ignored. It is used to switch file
     * logging off on a client that already exists.
     */
    class EmptyEventListener : EventListener() {}
}
