/*
 * Wraps one private SharedPreferences file with typed accessors for sounds, ad consent, permission
 * denials, per-image lock and solved flags, difficulty, solve count, notification time and alarm
 * state. Every setter commits synchronously, while removeAlarm queues its removals with apply.
 * Per-item keys append an image index or permission name to a prefix, giving each its own entry.
 * Getters return defaults for absent keys, so a fresh install has sounds and notifications on and
 * difficulty Auto.
 */
package com.d.jigsaw.app

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

class Prefs(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    // sounds -----------------------------------------------------------------------------------

    var areSoundsOn: Boolean
        get() = prefs.getBoolean(KEY_SOUNDS_ON, true)
        set(value) = putBoolean(KEY_SOUNDS_ON, value)

    // ads --------------------------------------------------------------------------------------

    var adsConsentGiven: Boolean
        get() = prefs.getBoolean(KEY_ADS_CONSENTED, true)
        set(value) = putBoolean(KEY_ADS_CONSENTED, value)

    /**
     * The adsConsentGiven getter defaults to true, so this check is the only way to tell a stored
     * answer from no answer.
     */
    fun getAdsConsentAsked() = prefs.contains(KEY_ADS_CONSENTED)

    // permissions ----------------------------------------------------------------------------

    fun setIsPermissionDeniedForever(permission: String, value: Boolean) =
        putBoolean("${KEY_NEVER_SHOW_AGAIN}${permission}", value)

    /**
     * Permissions never stored read as not denied.
     */
    fun isPermissionDeniedForever(permission: String) =
        prefs.getBoolean("${KEY_NEVER_SHOW_AGAIN}${permission}", false)

    // images ---------------------------------------------------------------------------------

    fun isImageLocked(index: Int) = (index != 0 && prefs.getBoolean(getImageLockedKey(index), true))

    /**
     * Index 0 always reads as unlocked whatever is stored here; every other image reads as locked
     * until set to false.
     */
    fun setImageLocked(index: Int, value: Boolean) {
        prefs.edit().putBoolean(getImageLockedKey(index), value).commit()
    }

    private fun getImageLockedKey(index: Int) = "${KEY_IMAGE_LOCKED}$index"

    /**
     * Unsolved until marked; image 5, for example, uses key image_solved_5.
     */
    fun isImageSolved(index: Int) = prefs.getBoolean(getImageSolvedKey(index), false)

    fun setImageSolved(index: Int, value: Boolean) {
        prefs.edit().putBoolean(getImageSolvedKey(index), value).commit()
    }

    // checks every index from 0 until imagesCount
    fun areAllImagesSolved(imagesCount: Int): Boolean {
        // For imagesCount 0 the range is empty and it returns true.
        for (i in 0 until imagesCount) {
            // Stops at the first unsolved index without reading further keys.
            if (!isImageSolved(i)) return false
        }
        return true
    }

    private fun getImageSolvedKey(index: Int) = "${KEY_IMAGE_SOLVED}$index"

    // difficulty / progress --------------------------------------------------------------------

    var difficulty: Difficulty
        get() = Difficulty.valueOf(prefs.getString(KEY_DIFFICULTY, Difficulty.Auto.name) ?: "")
        set(value) {
            // Stores the enum name, which the getter parses back with valueOf, so renaming a
            // constant breaks reading values saved under the old name.
            prefs.edit().putString(KEY_DIFFICULTY, value.name).commit()
        }

    var solvedCount: Int
        get() = prefs.getInt(KEY_SOLVED_COUNT, 0)
        set(value) {
            prefs.edit().putInt(KEY_SOLVED_COUNT, value).commit()
        }

    /**
     * Moves up one level every two solves and caps at Level7: solvedCount 5 gives Level3, while 12
     * or more, and any negative count, give Level7.
     */
    fun getAutoDifficulty() = when (solvedCount) {
        0, 1 -> Difficulty.Level1
        2, 3 -> Difficulty.Level2
        4, 5 -> Difficulty.Level3
        6, 7 -> Difficulty.Level4
        8, 9 -> Difficulty.Level5
        10, 11 -> Difficulty.Level6
        else -> Difficulty.Level7
    }


    var areNotificationsOn: Boolean
        get() = prefs.getBoolean(KEY_NOTIFICATIONS_ON, true)
        set(value) = putBoolean(KEY_NOTIFICATIONS_ON, value)



    /**
     * The hour when the periodic notifications should occur, in the 24-hour clock format
     */
    var notificationsHour: Int
        get() = prefs.getInt(KEY_NOTIFICATIONS_HOUR, NOTIFICATIONS_DEFAULT_HOUR)
        set(value) = putInt(KEY_NOTIFICATIONS_HOUR, value)


    /**
     * The minute in the hour when the periodic notifications should occur, in the 24-hour clock format
     */
    var notificationsMinute: Int
        get() = prefs.getInt(KEY_NOTIFICATIONS_MINUTE, 0)
        set(value) = putInt(KEY_NOTIFICATIONS_MINUTE, value)


    // private ----------------------------------------------------------------------------------

    private fun putBoolean(key: String, value: Boolean) {
        // commit writes to disk before returning; its success result is not used here.
        prefs.edit().putBoolean(key, value).commit()
    }

    private fun getBoolean(key: String, defValue: Boolean = false): Boolean {
        return prefs.getBoolean(key, defValue)
    }


    private fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).commit()
    }

    private fun getInt(key: String, defValue: Int = 0): Int {
        return prefs.getInt(key, defValue)
    }


    private fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).commit()
    }

    private fun getLong(key: String, defValue: Long = 0): Long {
        return prefs.getLong(key, defValue)
    }

    private fun putFloat(key: String, value: Float) {
        prefs.edit().putFloat(key, value).commit()
    }

    private fun getFloat(key: String, defValue: Float = 0f): Float {
        return prefs.getFloat(key, defValue)
    }


    private fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).commit()
    }

    private fun getString(key: String, defValue: String = ""): String {
        return prefs.getString(key, defValue) ?: ""
    }


    var clicks: Int
        get() = prefs.getInt(KEY_CLICKS, 0)
        set(value) {
            putInt(KEY_CLICKS, value)
        }

    var alarmTime: Long
        get() {
            // With no stored value, the default is today at NOTIFICATIONS_DEFAULT_HOUR:00 in the
            // device time zone, rebuilt on each read; at 15:30 it returns today's 10:00, which has
            // already passed.
            val defaultTime = Calendar.getInstance()
            defaultTime[Calendar.HOUR_OF_DAY] = NOTIFICATIONS_DEFAULT_HOUR
            defaultTime[Calendar.MINUTE] = 0
            defaultTime[Calendar.SECOND] = 0
            defaultTime[Calendar.MILLISECOND] = 0
            return prefs.getLong(ALARM_TIME, defaultTime.timeInMillis)
        }
        set(value) = putLong(ALARM_TIME, value)

    var isAlarmEnabled: Boolean
        get() = prefs.getBoolean(ALARM_ENABLED, true)
        set(value) {
            putBoolean(ALARM_ENABLED, value)
        }
    /**
     * Removes the alarm time, the enabled flag and the seven keys alarm_forDay_0 to
     * alarm_forDay_6, so later reads fall back to their defaults.
     */
    fun removeAlarm() {
        val editor = prefs.edit()
        editor.remove(ALARM_TIME)
            .remove(ALARM_ENABLED)
        for (i in 0..6) {
            editor.remove("alarm_forDay_$i")
        }
        editor.apply()
    }

    /**
     * These strings are the stored key names, so renaming one loses values already saved on
     * devices.
     */
    companion object {
        private const val PREFS_FILENAME = "shared_prefs"
        private const val KEY_SOUNDS_ON = "sounds_on"

        private const val KEY_ADS_CONSENTED = "ads_consent_given"
        private const val ARE_ADS_OFF = "ads_off"
        private const val KEY_NEVER_SHOW_AGAIN = "never_show_again_"
        private const val KEY_IMAGE_LOCKED = "image_locked_"
        private const val KEY_IMAGE_SOLVED = "image_solved_"
        private const val KEY_DIFFICULTY = "difficulty"
        private const val KEY_SOLVED_COUNT = "solved_count"

        private const val ALARM_TIME = "ALARM_TIME_"
        private const val ALARM_ENABLED = "ALARM_ENABLED_"
        private const val DELIMITER = ", "
        private const val KEY_NOTIFICATIONS_HOUR = "KEY_NOTIFICATIONS_HOUR"
        private const val KEY_NOTIFICATIONS_MINUTE = "KEY_NOTIFICATIONS_MINUTE"
        private const val KEY_NOTIFICATIONS_ON = "KEY_NOTIFICATIONS_ON"
        private const val KEY_CLICKS = "clicks"

        const val DAY_MS: Long = 1000L * 60 * 60 * 24
        const val HOUR_MS: Long = 1000L * 60 * 60
        const val MINUTE_MS: Long = 1000L * 60
        const val M24 = "kk:mm"
        const val M12 = "h:mm a"

        /**
         * Shared by the notificationsHour default, the alarmTime default and JigsawApp when it
         * schedules the alarm.
         */
        const val NOTIFICATIONS_DEFAULT_HOUR = 10
    }
}
