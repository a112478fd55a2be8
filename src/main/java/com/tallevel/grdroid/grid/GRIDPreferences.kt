package com.tallevel.grdroid.grid

import android.content.Context
import android.content.SharedPreferences

/**
 * Where the GRID and its web service settings are kept (SharedPreferences "GRIDPreferences").
 * Slot 0 holds the GRID handed out by the GRID web service.
 */
object GRIDPreferences {
    const val KEY_URL_GRID = "urlGrid"
    const val KEY_RETRY_GRID = "retryGrid"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("GRIDPreferences", Context.MODE_PRIVATE)

    fun getGRID(ctx: Context, slot: Int): String = prefs(ctx).getString("grid$slot", null) ?: ""

    fun setGRID(ctx: Context, slot: Int, grid: String) {
        prefs(ctx).edit().putString("grid$slot", grid).apply()
    }
}
