// Stand-in for the AppNexus (Xandr) mobile SDK's banner view, wrapped by grdroid's
// AdvertisementNexus. No ad network is reached from here: every request ends with no fill
// (onAdRequestFailed, on the main thread). Only the members the wrapper calls.
package com.appnexus.opensdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class BannerAdView extends FrameLayout {

    private AdListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setPlacementID(String placementId) { }

    public void setAdSize(int width, int height) { }

    public void setAutoRefreshInterval(int millis) { }

    public void setOpensNativeBrowser(boolean opens) { }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdRequestFailed(this);
        });
        return true;
    }

    public void activityOnDestroy() {
        listener = null;
    }
}
