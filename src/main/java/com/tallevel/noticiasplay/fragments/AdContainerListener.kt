/*
 * Shows the ad container when the AdvertisementNexus reports a loaded ad, and removes it from view
 * when loading fails.
 */
package com.tallevel.noticiasplay.fragments

import android.view.View
import android.view.ViewGroup
import com.tallevel.grdroid.ads.AdvertisementNexus
import com.tallevel.grdroid.log.Log

internal class AdContainerListener(
    private val adContainer: ViewGroup
) : AdvertisementNexus.AdvertisementListener {

    override fun onAdLoaded(advertisementNexus: AdvertisementNexus) {
        adContainer.visibility = View.VISIBLE
    }

    override fun onAdFailed() {
        Log.e("AdvertisementNexus", "Impresa onAdFailed()... Hide Advertisement View.")
        // GONE rather than INVISIBLE, so a failed slot takes no layout space.
        adContainer.visibility = View.GONE
    }
}
