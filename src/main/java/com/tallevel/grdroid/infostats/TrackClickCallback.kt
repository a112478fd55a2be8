/*
 * Only logs the result: success or failure of the click tracking goes to logcat under GRCXense
 * with the URL.
 */
package com.tallevel.grdroid.infostats

import com.cxense.cxensesdk.LoadCallback
import com.tallevel.grdroid.log.Log

/** Logs how Cxense's trackClick for url ended. */
class TrackClickCallback(private val url: String?) : LoadCallback<Void?> {
    override fun onSuccess(data: Void?) {
        Log.i("GRCXense", "[Cxense] trackClick() ok: $url")
    }

    override fun onError(throwable: Throwable) {
        Log.e("GRCXense", "[Cxense] trackClick() $url: " + throwable.message)
    }
}
