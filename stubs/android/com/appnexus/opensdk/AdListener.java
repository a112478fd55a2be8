// Stand-in for the AppNexus (Xandr) mobile SDK's ad listener (see BannerAdView): the two calls
// grdroid's AdvertisementNexus handles.
package com.appnexus.opensdk;

public interface AdListener {

    void onAdLoaded(BannerAdView view);

    void onAdRequestFailed(BannerAdView view);
}
