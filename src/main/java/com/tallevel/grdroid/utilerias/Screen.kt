package com.tallevel.grdroid.utilerias

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.WindowManager

/** Screen size and orientation, in pixels. */
object Screen {
    fun getWidth(ctx: Context): Int = ctx.resources.displayMetrics.widthPixels

    fun getHeight(ctx: Context): Int = ctx.resources.displayMetrics.heightPixels

    fun getDensidad(ctx: Context): Float = ctx.resources.displayMetrics.density

    /** Width of the whole display, which can exceed getWidth in split screen or with bars. */
    fun getRealWidth(ctx: Context): Int {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        return metrics.widthPixels
    }

    fun isTablet(ctx: Context): Boolean = ctx.resources.configuration.smallestScreenWidthDp >= 600

    fun isLandscape(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isPortrait(ctx: Context): Boolean =
        ctx.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /** "widthxheight", e.g. "1080x1920". */
    fun getResolucion(ctx: Context): String = "${getWidth(ctx)}x${getHeight(ctx)}"
}
