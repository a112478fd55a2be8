/*
 * Gathers app and device facts: the version from the package manager, the model from Build, a user
 * agent that prefers the stored GRPreferences name and version, a device id, and a bulleted text
 * for reports.
 */
package com.tallevel.grdroid.utilerias

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.preferences.GRPreferences

/** Facts about the app and the device. */
object InfoGR {

    @JvmStatic
    fun getVersionCode(ctx: Context): Int =
        @Suppress("DEPRECATION") ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode

    fun getVersionName(ctx: Context): String =
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""

    fun getModel(): String = Build.MANUFACTURER + " " + Build.MODEL

    /** "<appName>/<version> " before the system's agent, e.g. "Noticias/4.0 Dalvik/2.1.0 (...)". */
    fun getUserAgent(ctx: Context): String {
        // Spaces are removed because a user-agent product token can't hold them, so "Mi App" gives
        // "MiApp"; an empty stored name falls back to the package name.
        val app = GRPreferences.getAppName(ctx).ifEmpty { ctx.packageName }.replace(" ", "")
        val version = GRPreferences.getAppVersion(ctx).ifEmpty { getVersionName(ctx) }
        return "$app/$version " + (System.getProperty("http.agent") ?: "(Linux; Android ${Build.VERSION.RELEASE})")
    }

    /** The MD5 of ANDROID_ID, or the installation id where there is none. */
    @SuppressLint("HardwareIds")
    fun createDeviceID(ctx: Context): String {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        // A blank id counts as missing too; otherwise the result is the 32-character lowercase hex
        // MD5 of the id.
        return if (Utilities.isNullorEmpty(androidId)) GRIDInstallation.id(ctx) else Utilities.md5(androidId)
    }

    fun deviceInformation(appName: String, version: String): String =
        "• App: $appName $version\n• Device: ${getModel()}\n• Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})\n"
}
