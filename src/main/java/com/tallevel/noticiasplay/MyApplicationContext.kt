/*
 * Sets up app-wide services when the process starts: logging to file, the HTTP client's user agent
 * and network-availability flag, the playlist and most-viewed containers, ads, and the refresh
 * period for DownloadNewsWorker. Two activity-lifecycle listeners share the worker's static flags:
 * starting any non-splash activity turns looping on and enqueues work, and pausing one turns it
 * off. A second listener registers a default-network callback on foreground and unregisters it on
 * background. The class also acts as Coil's ImageLoaderFactory, so images load through the shared
 * HttpClient.
 */
package com.tallevel.noticiasplay

import android.app.Activity
import android.app.Application
import android.content.ComponentCallbacks
import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebView
import androidx.annotation.CallSuper
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.google.android.gms.ads.MobileAds
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.net.HttpClient
import com.tallevel.grdroid.preferences.GRPreferences
import com.tallevel.grdroid.utilerias.Connectivity
import com.tallevel.grdroid.utilerias.InfoGR
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.loMasVisto.data.DefaultLoMasVistoContainer
import com.tallevel.noticiasplay.loMasVisto.data.LoMasVistoContainer
import com.tallevel.noticiasplay.playlists.data.DefaultPlaylistContainer
import com.tallevel.noticiasplay.playlists.data.PlaylistContainer
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import com.tallevel.noticiasplay.workers.DownloadNewsWorker

class MyApplicationContext : Application(), ImageLoaderFactory {

    companion object {
        private val TAG = MyApplicationContext::class.java.simpleName
    }
    /**
     * Created in onCreate; reading it before onCreate runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var container: PlaylistContainer

    lateinit var loMasVistoContainer: LoMasVistoContainer

    private var context: Context? = null

    @CallSuper
    override fun onCreate() {
        super.onCreate()

        Log.initDirectory(applicationContext)
        HttpClient.enableEventLoggingToFile(true)
        Log.setEnableLogToFile(true)
        WebView.setWebContentsDebuggingEnabled(false)
        initSingletons()
        container = DefaultPlaylistContainer(this)

        Connectivity.initOnlineValidator(this)

        // This must be set before setupActivityListener registers its callbacks, because
        // onActivityCreated dereferences context with !!.
        this.context = applicationContext

        setupActivityListener()

        HttpClient.setUserAgentFactory { InfoGR.getUserAgent(applicationContext) }

        loMasVistoContainer = DefaultLoMasVistoContainer(applicationContext)


        // Refresh time is in minutes. A numeric value such as "15" gives 15 * 60 * 1000 = 900000
        // ms. Any non-numeric value falls back to 10, which gives 600000 ms.
        val refreshTimeStr = Utils.getDataManager(this).getConfig(Config.VAL_REFRESH_TIME)
        val refreshTime = if (Utilities.isNumeric(refreshTimeStr)) refreshTimeStr.toInt() else 10
        DownloadNewsWorker.period = refreshTime * 60 * 1000L
        val listener: AppStateListener = object : AppStateListener {
            // Keeps the last registered callback so that onAppBackground can unregister that same
            // instance.
            private var toRemove: NetworkCallback? = null
            override fun onAppForeGround() {
                val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val callback: NetworkCallback = object : NetworkCallback() {
                        override fun onAvailable(network: Network) {
                            super.onAvailable(network)
                            HttpClient.setNetworkIsAvailable(true)
                        }

                        override fun onLost(network: Network) {
                            super.onLost(network)
                            HttpClient.setNetworkIsAvailable(false)
                        }
                    }
                    toRemove = callback
                    connectivityManager?.registerDefaultNetworkCallback(callback)
                }
            }

            override fun onAppBackground() {
                val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (toRemove != null && connectivityManager != null) {
                        connectivityManager.unregisterNetworkCallback(toRemove!!)
                    }
                }
            }
        }
        // The anonymous listener is handed to ActivityLiveCycleListener, which owns deciding when
        // the foreground and background hooks fire.
        registerActivityLifecycleCallbacks(ActivityLiveCycleListener(listener))
        // Starts the ads SDK with an empty completion callback, so nothing waits for
        // initialization to finish.
        MobileAds.initialize(this) { }
    }

    private fun setupActivityListener() {
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

                context!!.let { context ->
                    Log.i(TAG, "\"st\" : " + GRPreferences.getIntProperty(context, "st"))
                    // When the int preference "st" reads 0, FLAG_SECURE is set on each new
                    // activity's window. This blocks screenshots and screen recording of it.
                    if (GRPreferences.getIntProperty(context, "st") == 0) {
                        activity.window.setFlags(
                            WindowManager.LayoutParams.FLAG_SECURE,
                            WindowManager.LayoutParams.FLAG_SECURE
                        )
                    }
                }
            }

            override fun onActivityStarted(activity: Activity) {
                val name = activity.javaClass.name
                // Any activity whose class name contains "SplashActivity" is skipped, so the
                // splash screen never starts the news download loop.
                if (!name.contains("SplashActivity")) {
                    DownloadNewsWorker.shouldLoop = true
                    DownloadNewsWorker.enqueueWork(activity)
                }
                Log.i(TAG, "onActivityStarted()")
            }

            override fun onActivityResumed(activity: Activity) {
                Log.i(TAG, "onActivityResumed()")
            }

            override fun onActivityPaused(activity: Activity) {
                Log.i(TAG, "onActivityPaused()")
                // Pairs with onActivityStarted. Looping stays on only while an activity is between
                // start and pause.
                DownloadNewsWorker.shouldLoop = false
            }

            override fun onActivityStopped(activity: Activity) {
                Log.i(TAG, "onActivityStopped()")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.i(TAG, "onActivitySaveInstanceState()")
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.i(TAG, "onActivityDestroyed()")
            }
        })
    }

    protected fun initSingletons() {

    }

    @CallSuper
    override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
        super.unregisterComponentCallbacks(callback)
    }

    /**
     * Passing null to memoryCache gives Coil no in-memory image cache. Requests reuse the OkHttp
     * client held by HttpClient.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache(null)
            .okHttpClient { HttpClient.invoke().client }
            .build()
    }
}
