/*
 * Runs the two splash-screen ads: a bottom banner and a flip ad. Each is tracked by a StartupAd
 * that holds its config, ready and visible flags and display start time. load (or preload) checks
 * the user profile and, unless ads are skipped, builds both ads on the main thread. For each one
 * it picks an AdvertisementNexus view or a web Advertisement according to config.adType. Ad
 * callbacks set the ready flags, and validateAdsReady runs adUpdateListener once both are true.
 * finish and awaitBottomAd use the bottom ad's startTime and configured time to hold the splash
 * until its display time has passed.
 */
package com.tallevel.noticiasplay.splash

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.tallevel.grdroid.ads.ADListener
import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.Advertisement
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.BaseAdvertisement
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Screen
import com.tallevel.noticiasplay.R
import com.tallevel.noticiasplay.client.CustomWebViewClient
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.utilities.Config
import com.tallevel.noticiasplay.utilities.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the two StartupAd slots and the flags that later calls read; dbm supplies the ad
 * configurations and the external-browser setting.
 */
class StartupAds(val dbm: DataBaseManager, val silentMode: Boolean = false) {
    /**
     * Set to true only by preload, before loading starts.
     */
    var preloaded = false
    /**
     * No shown code resets this to false. Once true, load returns early, and awaitBottomAd and
     * finish skip their waits.
     */
    var skipAds = false
    var bottomAd: StartupAd = StartupAd(StartupAd.AD_TYPE.BOTTOM)
    var flipAd: StartupAd = StartupAd(StartupAd.AD_TYPE.FLIP)
    /**
     * Called by validateAdsReady when both ads are ready; if it is null, nothing is notified.
     */
    var adUpdateListener: AdUpdateListener? = null

    /**
     * Does the same work as load, but first records that loading was started through preload.
     */
    fun preload(context: Activity) {
        preloaded = true
        load(context)
    }

    /**
     * The Activity must hold the splash layout, because both init methods look up their containers
     * by id. Work runs on the main thread since it touches views, and the bottom ad is built
     * before the flip ad.
     */
    fun load(context: Activity) {
        if (mustSkipAds(context))
            return

        CoroutineScope(Dispatchers.Main).launch {
            initBottomAd(context)
            initFlipAd(context)
        }
    }

    /**
     * If the profile does not allow ads, this sets skipAds and re-checks readiness, which notifies
     * only if both ads are already ready. Otherwise it returns the existing flag, so an earlier
     * skip still counts.
     */
    fun mustSkipAds(context: Context): Boolean {
        if (!Utils.showAdsByUserProfile(context, 1)) {
            skipAds = true
            validateAdsReady()
        }
        return skipAds
    }

    /**
     * Waits only when remaining is below minWait, ads are not skipped and the bottom ad is
     * visible. For example, minWait 3000 and remaining 1200 give a delay of 1800. In every other
     * case it logs and returns at once.
     */
    suspend fun awaitBottomAd(remaining: Long, minWait: Int) {
        Log.d(TAG, "startWait $minWait - $remaining")
        if (remaining < minWait && !skipAds && bottomAd.visible) {
            Log.d(TAG, "startWait $minWait - $remaining")
            delay(minWait - remaining)
            Log.d(TAG, "endWait")
        }
        else Log.e(TAG, "Not waiting because no Ad with available time = " + (remaining < minWait))
    }

    private fun initBottomAd(context: Activity) {
        Log.d(TAG, "InitBottomAd")
        if (skipAds || !Utils.showAdsByUserProfile(context, 1)) {
            Log.e(TAG, "Anuncios PerfilSuscriptor: NO Muestra anuncios Arranque!")
            skipAds = true
            return
        }

        bottomAd.apply {
            // The config is read again from AD_SPLASH on each call, replacing the default
            // AdConfig.
            config = dbm.getAdConfig(Config.AD_SPLASH)
            val densidad = Screen.getDensidad(context)
            // Used only by the web path. onADSuccess moves the ad into the container, and
            // refreshView sets startTime only the first time the ad becomes visible, so waits
            // count from first display.
            val adListener = object : ADListener {
                override fun onADSuccess(advert: BaseAdvertisement) {
                    bottomAd.onAdReady(context, advert)
                    validateAdsReady()
                    Log.d(TAG, "bottomAd onAdSuccess")
                }

                override fun refreshView(advert: BaseAdvertisement) {
                    bottomAd.refreshAdView(context)
                    if (!bottomAd.visible) {
                        bottomAd.startTime = System.currentTimeMillis()
                        bottomAd.visible = true
                    }
                }
            }

            // An adType of 1 selects the nexus view; any other value builds a web Advertisement.
            val useNexus = config.adType == 1
            val bottomContainer = context.findViewById<ViewGroup>(R.id.Splash_lyt_adBtmContainer)
            if (config.shouldShowAd(config.getPlacement(context), useNexus)) {
                // Hides the container with INVISIBLE, which keeps its layout space. It saves the
                // close time under AD_SPLASH unless the clicked view is tagged "automated".
                val close = View.OnClickListener { v ->
                    if (bottomContainer != null) {
                        bottomAd.visible = false
                        if (!"automated".equals(v.getTag().toString(), ignoreCase = true))
                            Utils.getDataManager(v.context).saveAdConfigTimestamp(
                                Config.AD_SPLASH,
                                System.currentTimeMillis()
                            )
                        bottomContainer.visibility = View.INVISIBLE
                    }
                }
                if (useNexus) {
                    if (config.hasPlacements()) {
                        Log.d(TAG, "bottomAd: adc.adBrowseOut : " + config.adBrowseOut + " | AD_OPEN_EX_BROWSER:" + dbm.getConfig(Config.AD_OPEN_EX_BROWSER))
                        // The external browser is used when either the global setting is "1" or
                        // this ad's adBrowseOut is 1.
                        config.openExBrowser = "1" == dbm.getConfig(Config.AD_OPEN_EX_BROWSER) || 1 == config.adBrowseOut
                        config.animacion = 0

                        val nexus = AdvertisementNexus.getInstance(bottomContainer.context, config)
                        // Sets a provisional height from the current width; onAdLoaded recomputes
                        // it from the container's measured width at load time.
                        bottomContainer.layoutParams.height = nexus.getAdHeight(bottomContainer.measuredWidth)
                        nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                            override fun onAdLoaded(advertisementNexus: AdvertisementNexus) {
                                val container = context.findViewById<ViewGroup>(R.id.Splash_lyt_adBtmContainer)
                                container.visibility = View.VISIBLE
                                container.layoutParams.height = nexus.getAdHeight(container.measuredWidth)
                                bottomAd.visible = true
                                bottomAd.startTime = System.currentTimeMillis()
                                bottomAd.ready = true
                                validateAdsReady()
                                Log.d(TAG, "bottomAd onAdLoaded")
                            }

                            override fun onAdFailed() {
                                bottomAd.visible = false
                                bottomAd.ready = true // si falla nocargamos pero marcamos como que cargó para continuar
                            }
                        })
                        nexus.setCloseListener(close)
                        AdvertisementNexus.destroyNexus(bottomContainer)
                        bottomContainer.addView(nexus)
                    } else
                        visible = false
                } else {
                    bottomContainer.removeAllViews()
                    // Converts screen pixels to density units, e.g. a 1080 px width at density 3.0
                    // gives 360.
                    val wAux = (Screen.getWidth(context) / densidad).toInt()
                    val hAux = (Screen.getHeight(context) / densidad).toInt()
                    val adURL = Utils.processAdUrl(context, config.url, wAux, hAux, null, null)
                    val ignoredDomains = Utils.getDataManager(context).getConfig(Config.VAL_IGNORE_DOMAINS)
                    // VAL_IGNORE_DOMAINS must be set, since the !! fails when getConfig returns
                    // null.
                    val adView = Advertisement.getInstance(context, adURL, config, adListener, ignoredDomains!!, false, CustomWebViewClient())
                    adView.setCloseListener(close)
                    adView.view.setBackgroundColor(ContextCompat.getColor(context, R.color.splash_background))
                    bottomContainer.addView(adView)
                    // For always-visible ads, the container height comes from the config;
                    // refreshAdView later switches it to WRAP_CONTENT.
                    if (config.isSiempreVisible) bottomContainer.layoutParams.height = config.getAdContainerHeight(context)
                }

                // Applied on both the nexus and web paths, whenever the ad is meant to be shown.
                AdConfig.attachIndicator(bottomAd.config.adType, bottomContainer, bottomAd.config)

            } else {
                visible = false
                ready = true // si falla nocargamos pero marcamos como que cargó para continuar
            }
        }
    }

    /**
     * Does not check skipAds itself; it relies on load having done so. When the ad should not be
     * shown, it returns with flipAd.ready still false.
     */
    private fun initFlipAd(context: Activity) {
        Log.d(TAG, "initFlipAd")
        flipAd.config = dbm.getAdConfig(Config.AD_FLIP)
        val useNexus = flipAd.config.adType == 1
        val densidad = Screen.getDensidad(context).toDouble()
        if (!flipAd.config.shouldShowAd(flipAd.config.getPlacement(context), useNexus))
            return

        // The layout must declare this container as a RelativeLayout, or the cast throws.
        val flipContainer = context.findViewById<View>(R.id.Splash_rly_flipContainer) as RelativeLayout

        // Closing the flip ad only logs; its container is not hidden.
        val close = View.OnClickListener { Log.d(TAG, "closeFlipAd") }
        if (useNexus) {
            if (flipAd.config.hasPlacements()) {
                Log.d(TAG, "flipAd: adc.adBrowseOut : " + bottomAd.config.adBrowseOut + " | AD_OPEN_EX_BROWSER:" + dbm.getConfig(Config.AD_OPEN_EX_BROWSER))
                flipAd.config.openExBrowser = "1" == dbm.getConfig(Config.AD_OPEN_EX_BROWSER) || 1 == flipAd.config.adBrowseOut
                val nexus = AdvertisementNexus.getInstance(flipContainer.context, flipAd.config)
                nexus.setAdvertisementListener(object : AdvertisementNexus.AdvertisementListener {
                    override fun onAdLoaded(advertisementNexus: AdvertisementNexus) {
                        flipAd.ready = true
                        validateAdsReady()
                    }

                    // A failed load only logs, so flipAd.ready stays false.
                    override fun onAdFailed() {
                        Log.w("AdvertisementNexus", "FLIP FAILED !")
                    }
                })
                AdvertisementNexus.destroyNexus(flipContainer)
                nexus.setCloseListener(close)
                flipContainer.addView(nexus)
            }
        } else {
            // Same pixel-to-density conversion as the bottom ad, using the density as a Double.
            val wAux = (Screen.getWidth(context) / densidad).toInt()
            val hAux = (Screen.getHeight(context) / densidad).toInt()
            val adURL = Utils.processAdUrl(context, flipAd.config.url, wAux, hAux, null, null)
            val ignoredDomains = Utils.getDataManager(context).getConfig(Config.VAL_IGNORE_DOMAINS)
            val listener = object : ADListener {
                override fun onADSuccess(advert: BaseAdvertisement) {
                    flipAd.ready = true
                    validateAdsReady()
                }

                // Passes the advert along so refreshAdView can size it from its HTML height.
                override fun refreshView(advert: BaseAdvertisement) {
                    flipAd.refreshAdView(context, advert)
                }
            }

            val adView = Advertisement.getInstance(context, adURL, flipAd.config, listener, ignoredDomains!!, false, CustomWebViewClient())
            // Starts collapsed; refreshAdView later sets the real height once htmlHeight is known.
            adView.view.layoutParams.height = 0
            adView.setCloseListener(close)
            flipContainer.removeAllViews()
            flipContainer.addView(adView)
        }
        AdConfig.attachIndicator(flipAd.config.adType, flipContainer, flipAd.config)
    }

    /**
     * Runs the listener on every call made while both flags are true, so several callbacks can
     * notify it more than once.
     */
    private fun validateAdsReady() {
        if (bottomAd.ready && flipAd.ready) adUpdateListener?.run()
    }

    /**
     * tiempo is in seconds and 0 falls back to 3000 ms. With tiempo 5 and the banner shown 2000 ms
     * ago, the remaining time is 3000 ms; that is waited, then the callback runs. The callback
     * always runs on the main thread, after any wait.
     */
    fun finish(context: Activity, callback: Runnable) {
        Log.logToFile("Startup ads: se llama finish")
        CoroutineScope(Dispatchers.IO).launch {
            val bottomAdWait = if (bottomAd.config.tiempo == 0) 3000 else bottomAd.config.tiempo * 1000
            // calculamos cuanto ha pasado
            val bottomAdRemainingTime = bottomAdWait - (System.currentTimeMillis() - bottomAd.startTime)
            Log.logToFile("Startup ads: bottomAdWait = $bottomAdWait, bottomAdRemainingTime = $bottomAdRemainingTime")

            withContext(Dispatchers.Main) {
                // espera lo que le queda al anuncio inferior antes de continuar
                if (!skipAds && bottomAd.visible && bottomAdRemainingTime > 0) delay(bottomAdRemainingTime)
                callback.run()
            }
        }
    }

    /**
     * Holds the state for one ad slot; type chooses which branch of onAdReady and refreshAdView
     * runs.
     */
    class StartupAd(val type: AD_TYPE) {
        var ready = false
        var visible = false
        /**
         * Time in milliseconds when the ad was first shown; it stays 0 until then.
         */
        var startTime: Long = 0
        /**
         * Default config until an init method replaces it; finish reads tiempo from it even if no
         * ad was loaded.
         */
        var config: AdConfig = AdConfig()

        /**
         * Sets ready for both types. For BOTTOM, it detaches the ad from any previous parent,
         * scales its HTML size by density (320 × 2.0 gives 640 px), adds it and starts the display
         * clock.
         */
        fun onAdReady(ctx: Activity, ad: BaseAdvertisement) {
            ready = true
            if (type == AD_TYPE.BOTTOM) {
                val bottomContainer = ctx.findViewById<ViewGroup>(R.id.Splash_lyt_adBtmContainer)
                bottomContainer.removeAllViews()
                if (ad.viewParent != null) (ad.viewParent as ViewGroup).removeAllViews()
                val densidad = Screen.getDensidad(ctx)
                ad.setDimens((ad.htmlWidth * densidad).toInt(), (ad.htmlHeight * densidad).toInt())
                bottomContainer.addView(ad.view as ViewGroup)
                visible = true
                startTime = System.currentTimeMillis()
            } else if (type == AD_TYPE.FLIP) {
                // en las app de rf los flips todavia no se implemantan
            }
        }

        /**
         * For BOTTOM, resizes the first child of the container and sets visibility from the
         * visible flag. For FLIP, nothing happens unless an advertisement with a positive
         * htmlHeight is given.
         */
        fun refreshAdView(ctx: Activity, advertisement: BaseAdvertisement? = null) {
            if (type == AD_TYPE.BOTTOM) {
                val bottomContainer = ctx.findViewById<ViewGroup>(R.id.Splash_lyt_adBtmContainer)
                val childAt = bottomContainer.getChildAt(0)
                if (childAt != null) {
                    // Only the web path calls this, so the first child is expected to be an
                    // Advertisement.
                    val advertisement1 = childAt as Advertisement
                    val densidad = Screen.getDensidad(bottomContainer.context).toDouble()
                    advertisement1.setDimens((advertisement1.htmlWidth * densidad).toInt(), (advertisement1.htmlHeight * densidad).toInt())
                    bottomContainer.layoutParams.width = (advertisement1.htmlWidth * densidad).toInt()
                    if (config.isSiempreVisible) bottomContainer.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    bottomContainer.requestLayout()
                }
                bottomContainer.visibility = if (visible) View.VISIBLE else View.INVISIBLE
            } else if (type == AD_TYPE.FLIP) {
                if (advertisement != null) {
                    val context = advertisement.view.context
                    if (advertisement.htmlHeight > 0) {
                        advertisement.view.layoutParams.height = (advertisement.htmlHeight * Screen.getDensidad(context)).toInt() // en web vienen en dips
                        // Width and height passed here are full screen pixels, while the view's
                        // layout height comes from htmlHeight.
                        advertisement.setDimens(Screen.getWidth(context), Screen.getHeight(context))

                        if (advertisement.viewParent != null)
                            advertisement.viewParent?.requestLayout()
                    }
                }
            }
        }

        enum class AD_TYPE {
            BOTTOM, FLIP
        }
    }

    /**
     * Declared as a fun interface so a lambda can be assigned to adUpdateListener.
     */
    fun interface AdUpdateListener {
        fun run()
    }

    companion object {

        const val TAG = "StartupAds"

    }
}
