/*
 * Passes the loaded segment list, which may be null, to GRCxense.saveCXenseSegments with the
 * constructor's context; a failure is only logged.
 */
package com.tallevel.grdroid.infostats

import android.content.Context
import com.cxense.cxensesdk.LoadCallback
import com.tallevel.grdroid.log.Log

/** Stores the user's Cxense segments once they arrive. */
class SegmentsLoadCallback(private val ctx: Context) : LoadCallback<List<String>> {
    override fun onSuccess(data: List<String>?) {
        GRCxense.saveCXenseSegments(ctx, data)
    }

    override fun onError(throwable: Throwable) {
        Log.e("GRCXense", "[Cxense] getSegments() " + throwable.message)
    }
}
