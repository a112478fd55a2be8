// Stand-in for Google Mobile Ads' MobileAds (play-services-ads can't be used from this
// registry): initialize reaches no ad service and reports completion at once.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public interface OnInitializationCompleteListener {
        void onInitializationComplete(Object status);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) listener.onInitializationComplete(null);
    }
}
