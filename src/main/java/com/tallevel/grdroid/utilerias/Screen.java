/*
 * Reads screen facts from the Context's resources: pixel size and density from DisplayMetrics,
 * tablet and orientation checks from Configuration, while getRealWidth asks the default display
 * for its full size.
 */
package com.tallevel.grdroid.utilerias;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/** Screen size and orientation, in pixels. */
public final class Screen {
    private Screen() {
    }

    public static int getWidth(Context ctx) {
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getHeight(Context ctx) {
        return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensidad(Context ctx) {
        // Pixels per dp, so 2.0 means a 10dp view spans 20 pixels.
        return ctx.getResources().getDisplayMetrics().density;
    }

    /** Width of the whole display, which can exceed getWidth in split screen or with bars. */
    @SuppressWarnings("deprecation")
    public static int getRealWidth(Context ctx) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    public static boolean isTablet(Context ctx) {
        // Smallest width in dp is the shorter side, so the answer doesn't flip on rotation; 600dp
        // is the common tablet threshold.
        return ctx.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isLandscape(Context ctx) {
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context ctx) {
        // With an undefined orientation, both isPortrait and isLandscape return false.
        return ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /** "widthxheight", e.g. "1080x1920". */
    public static String getResolucion(Context ctx) {
        return getWidth(ctx) + "x" + getHeight(ctx);
    }
}
