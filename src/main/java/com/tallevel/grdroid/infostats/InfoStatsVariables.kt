/*
 * Keeps the hit URL in the private SharedPreferences file "InfoStats", and InfoStats3 reads it on
 * each hit.
 */
package com.tallevel.grdroid.infostats

import android.content.Context

/** The analytics (InfoStats) hit URL, from the config's url_infostats3. */
object InfoStatsVariables {
    private const val KEY_URL = "urlInfoStats3"

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("InfoStats", Context.MODE_PRIVATE)

    fun setUrlInfoStats3(ctx: Context, url: String?) {
        prefs(ctx).edit().putString(KEY_URL, url).apply()
    }

    /**
     * Never null: the result is empty until a URL is stored.
     */
    fun getUrlInfoStats(ctx: Context): String = prefs(ctx).getString(KEY_URL, null) ?: ""
}
