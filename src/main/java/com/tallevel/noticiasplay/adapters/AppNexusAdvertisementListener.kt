/*
 * Reacts to AdvertisementNexus load results for one ad slot. When an ad loads, the dummy
 * placeholder image is removed from the container. Banners then get a container height computed
 * from the container's measured width, but only when the SHOW_AD_CONTAINER config is null or
 * empty. Other ads instead get the fixed hubH height on the loaded ad view's own layout params,
 * and the container is then asked to re-layout. A failure only logs the placement id.
 */
package com.tallevel.noticiasplay.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import com.tallevel.grdroid.ads.AdConfig
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.ads.Placement
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.database.DataBaseManager
import com.tallevel.noticiasplay.utilities.Config

class AppNexusAdvertisementListener (
    private val adc: AdConfig,
    private val c: Context,
    private val container: ViewGroup?,
    private val dummy: ImageView,
    private val isBanner: Boolean,
    private val dbm: DataBaseManager,
    private val adNexus: AdvertisementNexus,
    private val hubH: Int
) : AdvertisementNexus.AdvertisementListener {

    override fun onAdLoaded(advertisementNexus: AdvertisementNexus?) {
        Log.e(TAG, "loadAppNexus() onAdLoaded()-A")
        val placement: Placement? = adc.getPlacement(c)
        Log.i(
            TAG, "loadAppNexus() onAdLoaded()" +
                    " - placementId:" + placement?.id + "|removeView(dummy)"
        )

        container?.removeView(dummy)

        if (isBanner) {
            if(Utilities.isNullorEmpty(dbm.getConfig(Config.SHOW_AD_CONTAINER)))
                // The height is computed for the width the container already measured.
                container!!.layoutParams.height = adNexus.getAdHeight(container.measuredWidth)
        } else {
            // This resizes the ad view itself, not its container.
            advertisementNexus?.layoutParams?.also { lp -> lp.height = hubH }
        }

        container!!.requestLayout()
    }

    override fun onAdFailed() {
        Log.e(TAG, "loadAppNexus() onAdFailed() -B")
        val placement: Placement? = adc.getPlacement(c)
        Log.e(
            TAG, "loadAppNexus() onAdFailed()" +
                    " - placementId:" + placement?.id
        )
    }

    companion object {
        private const val TAG = "AdvertisementNexus"
    }
}
