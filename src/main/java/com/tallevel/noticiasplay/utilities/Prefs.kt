/*
 * Wraps the app's default SharedPreferences in typed getters and setters, with one key constant
 * per setting and a default that each getter returns while its key has never been written. Every
 * accessor fetches the preferences through getSP, and every setter writes with apply, so later
 * reads see the new value at once while the disk write finishes in the background. Breaking-news
 * alert settings are saved and loaded together as one BreakingNewsSettings value. That value also
 * decides, from the current weekday and clock time, whether an alert should be shown.
 */
package com.tallevel.noticiasplay.utilities

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.tallevel.grdroid.log.Log
import com.tallevel.grdroid.utilerias.Utilities
import com.tallevel.noticiasplay.R
import java.time.DateTimeException
import java.time.LocalTime
import java.util.Calendar

object Prefs {
    /**
     * Kept as a string because getIdPlaza reads the plaza preference with getString before turning
     * it into an Int.
     */
    const val PLAZA_DEFAULT = "-1"

    // not avail
    const val ND = "N/D"

    // keys
    const val FONT_SIZE = "keyFontSize"
    const val NIGHT_MODE = "keyNightMode"
    const val SETTING_UPDATE_MODE = "updateMode"
    const val USER_COMMENTS = "user_comments"
    const val CHECK_USER_COMMENTS = "check_user_comments"
    const val FIRST_TIME_LAUNCH = "firstTimeLaunch"
    const val EMAIL_USER = "user_email"
    const val AUDIO_SHAKE = "audio_shake"
    const val TUTORIAL = "tutorial2023"
    const val MOD_BUSQUEDA = "modulo_busqueda"
    const val PALABRA_BUSQUEDA = "palabra_busqueda"
    const val SEARCH_START_DATE = "searchStartDate"
    const val SEARCH_END_DATE = "searchEndDate"
    const val PN_PLAY_SOUND = "pn_sound"
    const val LATEST_MIGRATION = "latest_migration"

    // default values
    const val DEF_FONT_SIZE = 16.0f
    const val DEF_NIGHT_MODE = false
    /**
     * Default for the caller-supplied long kept under PN_PLAY_SOUND; getPNPlaySound returns 0
     * until setPNPlaySound has stored a value.
     */
    const val DEF_PLAY_SOUND: Long = 0

    const val BUILD_CODE = "build_code"

    // ask users to enable alerts dialog
    const val SHOULD_ASK_USER_TO_ENABLE_ALERTS = "should_ask_user_enable_alerts"

    // breaking notifications
    const val BKN_ALERTS_ENABLED = "bkn_alerts_enabled"
    const val BKN_MONDAY_TO_FRIDAY = "bkn_monday_friday"
    const val BKN_SATURDAY_AND_SUNDAY = "bkn_sat_sun"
    const val BKN_START_TIME = "bkn_start_time"
    const val BKN_END_TIME = "bkn_end_time"

    // sp
    private fun getSP(ctx: Context?): SharedPreferences {
        // The context must not be null: the !! throws NullPointerException before any preference
        // is touched, so every accessor here that takes Context? has the same precondition.
        return PreferenceManager.getDefaultSharedPreferences(ctx!!)
    }

    @JvmStatic
    fun setFontSize(ctx: Context?, fontSize: Float) {
        getSP(ctx).edit().putFloat(FONT_SIZE, fontSize).apply()
    }

    @JvmStatic
    fun getFontSize(ctx: Context?): Float {
        return getSP(ctx).getFloat(FONT_SIZE, DEF_FONT_SIZE)
    }

    @JvmStatic
    fun setNightMode(ctx: Context?, nightMode: Boolean) {
        getSP(ctx).edit().putBoolean(NIGHT_MODE, nightMode).apply()
    }

    @JvmStatic
    fun getNightMode(ctx: Context?): Boolean {
        return getSP(ctx).getBoolean(NIGHT_MODE, DEF_NIGHT_MODE)
    }

    fun setEmailUser(ctx: Context?, email: String?) {
        // SharedPreferences treats putString with null as a removal, so passing a null email
        // clears the key and getEmailUser then returns the empty default.
        getSP(ctx).edit().putString(EMAIL_USER, email).apply()
    }

    fun getEmailUser(ctx: Context?): String? {
        return getSP(ctx).getString(EMAIL_USER, "")
    }

    @JvmStatic
    fun setSearchStartDate(ctx: Context?, searchStartDate: String?) {
        // The date is stored as whatever text the caller passes, with no format check; a null
        // removes the key, so getSearchStartDate falls back to the empty string.
        getSP(ctx).edit().putString(SEARCH_START_DATE, searchStartDate).apply()
    }

    fun getSearchStartDate(ctx: Context?): String? {
        return getSP(ctx).getString(SEARCH_START_DATE, "")
    }

    @JvmStatic
    fun setSearchEndDate(ctx: Context?, searchEndDate: String?) {
        getSP(ctx).edit().putString(SEARCH_END_DATE, searchEndDate).apply()
    }

    fun getSearchEndDate(ctx: Context?): String? {
        return getSP(ctx).getString(SEARCH_END_DATE, "")
    }

    @JvmStatic
    fun setUserComments(ctx: Context?, userComments: String?) {
        getSP(ctx).edit().putString(USER_COMMENTS, userComments).apply()
    }

    @JvmStatic
    fun getUserComments(ctx: Context?): String? {
        return getSP(ctx).getString(USER_COMMENTS, "")
    }

    @JvmStatic
    fun setCheckUserComments(ctx: Context?, userComments: Boolean) {
        getSP(ctx).edit().putBoolean(CHECK_USER_COMMENTS, userComments).apply()
    }

    @JvmStatic
    fun getCheckUserComments(ctx: Context?): Boolean {
        return getSP(ctx).getBoolean(CHECK_USER_COMMENTS, false)
    }

    /**
     * Unlike the other getters, this one takes a non-null Context, builds its own preferences
     * handle and takes the key name from the string resource pref_plaza_key rather than from a
     * constant here. The stored text, or "-1" when absent, is handed to Utilities.coarseInt
     * together with -1.
     */
    fun getIdPlaza(ctx: Context): Int {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return Utilities.coarseInt(
            prefs.getString(ctx.resources.getString(R.string.pref_plaza_key), PLAZA_DEFAULT), -1
        )
    }


    fun setFirstTimeLaunch(ctx: Context?, status: Boolean) {
        getSP(ctx).edit().putBoolean(FIRST_TIME_LAUNCH, status).apply()
    }

    fun isFirstTimeLaunch(ctx: Context?): Boolean {
        // Returns false whenever nothing has been stored, so only an explicit
        // setFirstTimeLaunch(true) makes this report a first launch.
        return getSP(ctx).getBoolean(FIRST_TIME_LAUNCH, false)
    }

    fun setAudioShake(ctx: Context?, status: Boolean) {
        getSP(ctx).edit().putBoolean(AUDIO_SHAKE, status).apply()
    }

    fun getAudioShake(ctx: Context?): Boolean {
        return getSP(ctx).getBoolean(AUDIO_SHAKE, false)
    }

    fun setTutorial(ctx: Context?, status: Boolean) {
        getSP(ctx).edit().putBoolean(TUTORIAL, status).apply()
    }

    fun getTutorial(ctx: Context?): Boolean {
        // Defaults to true, so the tutorial flag stays on until setTutorial(false) is stored.
        return getSP(ctx).getBoolean(TUTORIAL, true)
    }

    @JvmStatic
    fun setModBusquedaActiva(ctx: Context?, modulo: Int) {
        getSP(ctx).edit().putInt(MOD_BUSQUEDA, modulo).apply()
    }

    @JvmStatic
    fun getModBusquedaActiva(ctx: Context?): Int {
        // Reads 0 when no search module has been chosen yet.
        return getSP(ctx).getInt(MOD_BUSQUEDA, 0)
    }

    @JvmStatic
    fun getPalabraBusqueda(ctx: Context?): String? {
        return getSP(ctx).getString(PALABRA_BUSQUEDA, "")
    }

    @JvmStatic
    fun setPalabraBusqueda(ctx: Context?, word: String?) {
        getSP(ctx).edit().putString(PALABRA_BUSQUEDA, word).apply()
    }

    fun getSettingUpdateMode(ctx: Context?): String? {
        // The stored value is the setting's text itself, and "Solo Wi-Fi" is returned when nothing
        // was saved.
        return getSP(ctx).getString(SETTING_UPDATE_MODE, "Solo Wi-Fi")
    }

    fun setSettingUpdateMode(ctx: Context?, settingUpdate: String?) {
        getSP(ctx).edit().putString(SETTING_UPDATE_MODE, settingUpdate).apply()
    }

    fun setPNPlaySound(ctx: Context?, currentTime: Long) {
        getSP(ctx).edit().putLong(PN_PLAY_SOUND, currentTime).apply()
    }

    fun getPNPlaySound(ctx: Context?): Long {
        return getSP(ctx).getLong(PN_PLAY_SOUND, DEF_PLAY_SOUND)
    }

    fun setLatestMigration(ctx: Context?, code: Int) {
        getSP(ctx).edit().putInt(LATEST_MIGRATION, code).apply()
    }

    fun getLatestMigration(ctx: Context?): Int {
        return getSP(ctx).getInt(LATEST_MIGRATION, 0)
    }

    fun getShouldAskUserToEnabledAlerts(context: Context): Boolean {
        // Defaults to true, so the prompt keeps being offered until
        // setShouldAskUserToEnabledAlerts stores false.
        return getSP(context).getBoolean(SHOULD_ASK_USER_TO_ENABLE_ALERTS, true)
    }

    fun setShouldAskUserToEnabledAlerts(context: Context, value: Boolean) {
        getSP(context).edit().putBoolean(SHOULD_ASK_USER_TO_ENABLE_ALERTS, value).apply()
    }

    /**
     * All five fields go through one editor and a single apply, so the breaking-news keys are
     * updated together rather than one by one.
     */
    fun saveBreakingNewsSettings(context: Context, breakingNewsSettings: BreakingNewsSettings) {
        val sharedPreferences = getSP(context)
        val editor = sharedPreferences.edit()
        editor.putBoolean(BKN_ALERTS_ENABLED, breakingNewsSettings.enabled)
        editor.putBoolean(BKN_MONDAY_TO_FRIDAY, breakingNewsSettings.mondayToFriday)
        editor.putBoolean(BKN_SATURDAY_AND_SUNDAY, breakingNewsSettings.saturdayAndSunday)
        editor.putString(BKN_START_TIME, breakingNewsSettings.startTime)
        editor.putString(BKN_END_TIME, breakingNewsSettings.endTime)
        editor.apply()
    }

    fun getBreakingNewsSettings(context: Context): BreakingNewsSettings {
        val sharedPreferences = getSP(context)
        val enabled = sharedPreferences.getBoolean(BKN_ALERTS_ENABLED, false)
        val mondayToFriday = sharedPreferences.getBoolean(BKN_MONDAY_TO_FRIDAY, false)
        val saturdayAndSunday = sharedPreferences.getBoolean(BKN_SATURDAY_AND_SUNDAY, false)
        // getString is declared nullable, so ?: turns any null into an empty string to fit the
        // non-null fields of BreakingNewsSettings.
        val startTime = sharedPreferences.getString(BKN_START_TIME, "") ?: ""
        val endTime = sharedPreferences.getString(BKN_END_TIME, "") ?: ""
        return BreakingNewsSettings(enabled, mondayToFriday, saturdayAndSunday, startTime, endTime)
    }

    /**
     * startTime and endTime hold text for LocalTime.parse, such as "08:00". They stay as plain
     * strings here and are only parsed when getShouldShowNotification runs.
     */
    data class BreakingNewsSettings(
        val enabled: Boolean,
        val mondayToFriday: Boolean,
        val saturdayAndSunday: Boolean,
        val startTime: String,
        val endTime: String
    ) {
        /**
         * Combines three checks on the current moment: the enabled flag, a matching day group, and
         * a clock time inside the start–end window. All three must hold.
         */
        fun getShouldShowNotification(): Boolean {
            val calendar = Calendar.getInstance()
            val day = calendar[Calendar.DAY_OF_WEEK]
            // Calendar numbers days with SUNDAY as 1 through SATURDAY as 7, so MONDAY..FRIDAY is
            // 2..6 and the weekend is 7 or 1.
            val isWeekDay = Calendar.MONDAY <= day && day <= Calendar.FRIDAY
            val isWeekend = day == Calendar.SATURDAY || day == Calendar.SUNDAY

            var timeIsInRange: Boolean
            try {
                val current = LocalTime.now()
                // Both bounds are inclusive and compared on one day. With "08:00" and "22:00",
                // 22:00 passes and 22:01 fails. If start is later than end, no time can satisfy
                // both comparisons.
                timeIsInRange = current >= LocalTime.parse(startTime) && current <= LocalTime.parse(endTime)
            } catch (e: DateTimeException) {
                Log.e("bkn", "Error parsing time: ${e.message}")
                timeIsInRange = false
            }

            // Example: enabled, mondayToFriday only, window "08:00"–"22:00". On a Saturday at
            // 10:00 isWeekend is true, but saturdayAndSunday is false, so the result is false.
            return enabled && ((mondayToFriday && isWeekDay) || (saturdayAndSunday && isWeekend)) && timeIsInRange
        }
    }
}
