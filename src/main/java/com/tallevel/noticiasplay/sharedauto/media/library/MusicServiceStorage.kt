/*
 * Stores cached JSON strings and a login flag in the private SharedPreferences file named by
 * SHARED_PREFERENCES_FILE, each under a fixed key. The getters fall back to JSON of the expected
 * shape, "{}" for objects and "[]" for the sections list, so a first run parses to empty values
 * instead of failing.
 */
package com.tallevel.noticiasplay.sharedauto.media.library

import android.content.Context
import android.content.SharedPreferences

class MusicServiceStorage(context: Context) {

    private var preferences: SharedPreferences? =
        context.getSharedPreferences(
            SHARED_PREFERENCES_FILE,
            Context.MODE_PRIVATE
        )

    companion object {
        const val KEY_CACHE_CONFIG = "config_cache"
        const val KEY_CACHE_SECTIONS = "sections_cache"
        const val KEY_USER_INFO = "user_info"
        const val KEY_AUTH = "auth"
        // Per-section keys append the section name to this prefix, giving one entry per tab.
        const val PREFIX_KEY_CACHE_SECTION = "section_cache_"
        const val SHARED_PREFERENCES_FILE = "auto"
    }

    fun getCachedConfig(): String {
        return preferences?.getString(KEY_CACHE_CONFIG, "{}") ?: "{}"
    }

    fun setCachedConfig(json: String) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // later read in the same process already sees the value.
        preferences?.edit()?.putString(KEY_CACHE_CONFIG, json)?.apply()
    }

    fun getCachedSections(): String {
        return preferences?.getString(KEY_CACHE_SECTIONS, "[]") ?: "[]"
    }

    fun setCachedSections(json: String) {
        preferences?.edit()?.putString(KEY_CACHE_SECTIONS, json)?.apply()
    }

    fun getAuth(): Boolean {
        return preferences?.getBoolean(KEY_AUTH, false) ?: false
    }

    fun setAuth(flag: Boolean) {
        preferences?.edit()?.putBoolean(KEY_AUTH, flag)?.apply()
    }

    fun getUserInfo(): String {
        return preferences?.getString(KEY_USER_INFO, "{}") ?: "{}"
    }

    fun setUserInfo(json: String) {
        preferences?.edit()?.putString(KEY_USER_INFO, json)?.apply()
    }

    fun getCachedSection(section: String): String {
        return preferences?.getString("${PREFIX_KEY_CACHE_SECTION}${section}", "{}") ?: "{}"
    }

    fun setCachedSection(section: String, json: String) {
        preferences?.edit()?.putString("${PREFIX_KEY_CACHE_SECTION}${section}", json)
            ?.apply()
    }
}
