/*
 * Wrapper over one private SharedPreferences file that every getter and setter opens again by
 * name. A missing string reads back as "" and a missing int as 0, and writes use apply. Profile
 * entries share the file under the "profile_" prefix. The two device ids come from InfoGR and
 * GRIDInstallation, not from the file.
 */
package com.tallevel.grdroid.preferences

import android.content.Context
import android.content.SharedPreferences
import com.tallevel.grdroid.grid.GRIDInstallation
import com.tallevel.grdroid.utilerias.InfoGR

/**
 * The library's own settings (SharedPreferences "GRPreferences"): app identity given by
 * GRDroid.libreriaCompleta, int flags, profile data, the image transformer and the default
 * notification channel.
 */
object GRPreferences {
    const val KEY_ID_APP = "idApp"
    const val KEY_APP_NAME = "appName"
    const val KEY_APP_VERSION = "appVersion"
    const val KEY_ID_PLAZA = "idPlaza"
    const val KEY_GRCIDCOM = "grcidcom"
    const val KEY_GRCIDELEM = "grcidelem"
    const val KEY_TRANSFORMER = "transformerUrl"
    const val KEY_DEFAULT_CHANNEL = "defaultChannel"
    private const val PROFILE = "profile_"

    private fun prefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("GRPreferences", Context.MODE_PRIVATE)

    /**
     * A missing key gives "", so callers cannot tell a missing entry from an empty one.
     */
    fun getString(ctx: Context, key: String): String = prefs(ctx).getString(key, null) ?: ""

    fun setString(ctx: Context, key: String, value: String?) {
        // apply writes to disk in the background; a read right after already sees the new value in
        // memory. A null value removes the key.
        prefs(ctx).edit().putString(key, value).apply()
    }

    /**
     * A missing key reads as 0.
     */
    fun getIntProperty(ctx: Context, key: String): Int = prefs(ctx).getInt(key, 0)

    fun setIntProperty(ctx: Context, key: String, value: Int) {
        prefs(ctx).edit().putInt(key, value).apply()
    }

    /**
     * Key "name" is stored as "profile_name".
     */
    fun getProfileData(ctx: Context, key: String): String = getString(ctx, PROFILE + key)

    /** A null value removes the entry. */
    fun setProfileData(ctx: Context, key: String, value: String?) {
        setString(ctx, PROFILE + key, value)
    }

    fun getUid1(ctx: Context): String = InfoGR.createDeviceID(ctx)

    fun getUid2(ctx: Context): String = GRIDInstallation.id(ctx)

    fun getAppName(ctx: Context): String = getString(ctx, KEY_APP_NAME)

    fun getAppVersion(ctx: Context): String = getString(ctx, KEY_APP_VERSION)

    fun setEsquemaId(ctx: Context, idPlaza: String, idEsquema: String) {
        // One entry per idPlaza, such as "esquema_5" for plaza "5"; a second call for the same
        // plaza overwrites it.
        setString(ctx, "esquema_$idPlaza", idEsquema)
    }

    fun setDefaultChannel(ctx: Context, idChannel: String) {
        setString(ctx, KEY_DEFAULT_CHANNEL, idChannel)
    }

    fun setTransformerUrl(ctx: Context, url: String?) {
        setString(ctx, KEY_TRANSFORMER, url)
    }
}
