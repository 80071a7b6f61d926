/*
 * Stores the caregiver settings in one preferences file: the allowed apps as a JSON array, the
 * kiosk and volume-lock flags, the volume to restore after kiosk mode, and the blue-light schedule
 * and warmth. Every setter uses commit(), which writes before it returns, so a store instance
 * created just after reads the new value. Each getter returns a fixed default until its setter has
 * run once.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.AllowedApp
import org.json.JSONArray
import org.json.JSONObject

/** Apps permitidas, modo kiosco, volumen y filtro de luz azul en SharedPreferences. */
class AppSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun loadApps(): List<AllowedApp> {
        val raw = preferences.getString(KEY_APPS, null) ?: return emptyList()
        // Any malformed entry or missing packageName empties the whole list. Stored order is kept.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A missing minutesByWindow object gives an empty map. A window value that can't
                // be read as an int throws inside runCatching, and that empties the whole app
                // list.
                val windows = item.optJSONObject("minutesByWindow") ?: JSONObject()
                AllowedApp(
                    packageName = item.getString("packageName"),
                    label = item.optString("label"),
                    minutesPerTurn = item.optInt("minutesPerTurn", 15),
                    maxVolumePercent = item.optInt("maxVolumePercent", 60),
                    enabled = item.optBoolean("enabled", true),
                    minutesByWindow = windows.keys().asSequence().associateWith { windows.getInt(it) }
                )
            }
        }.getOrDefault(emptyList())
    }

    fun saveApps(apps: List<AllowedApp>) {
        val array = JSONArray()
        apps.forEach { app ->
            array.put(JSONObject().apply {
                put("packageName", app.packageName)
                put("label", app.label)
                put("minutesPerTurn", app.minutesPerTurn)
                put("maxVolumePercent", app.maxVolumePercent)
                put("enabled", app.enabled)
                // The per-window map is written as a nested JSON object under the same key that
                // loadApps reads back.
                put("minutesByWindow", JSONObject(app.minutesByWindow))
            })
        }
        preferences.edit().putString(KEY_APPS, array.toString()).commit()
    }

    fun isKioskEnabled(): Boolean = preferences.getBoolean(KEY_KIOSK, false)

    fun setKioskEnabled(value: Boolean) {
        preferences.edit().putBoolean(KEY_KIOSK, value).commit()
    }

    fun isVolumeLocked(): Boolean = preferences.getBoolean(KEY_VOLUME_LOCKED, false)

    fun setVolumeLocked(value: Boolean) {
        preferences.edit().putBoolean(KEY_VOLUME_LOCKED, value).commit()
    }

    /** Null when no volume was saved before the kiosk started. */
    fun volumeBeforeKiosk(): Int? =
        preferences.getInt(KEY_VOLUME_BEFORE_KIOSK, -1).takeIf { it >= 0 }

    /**
     * volumeBeforeKiosk reads -1 as "nothing saved", so only volumes of 0 or more come back. A
     * negative value saved here reads as null, the same as after clearVolumeBeforeKiosk removes
     * the key.
     */
    fun saveVolumeBeforeKiosk(volume: Int) {
        preferences.edit().putInt(KEY_VOLUME_BEFORE_KIOSK, volume).commit()
    }

    fun clearVolumeBeforeKiosk() {
        preferences.edit().remove(KEY_VOLUME_BEFORE_KIOSK).commit()
    }

    // The filter is off until a caregiver turns it on; its defaults span 19:00 to 07:00.
    fun isBlueLightFilterEnabled(): Boolean = preferences.getBoolean(KEY_BLUE_ENABLED, false)

    fun setBlueLightFilterEnabled(value: Boolean) {
        preferences.edit().putBoolean(KEY_BLUE_ENABLED, value).commit()
    }

    /**
     * Hours are stored as given, with no range check. BlueLightManager compares them with the 0 to
     * 23 hour of day.
     */
    fun getBlueLightStartHour(): Int = preferences.getInt(KEY_BLUE_START, 19)

    fun setBlueLightStartHour(hour: Int) {
        preferences.edit().putInt(KEY_BLUE_START, hour).commit()
    }

    fun getBlueLightEndHour(): Int = preferences.getInt(KEY_BLUE_END, 7)

    fun setBlueLightEndHour(hour: Int) {
        preferences.edit().putInt(KEY_BLUE_END, hour).commit()
    }

    /**
     * Warmth is stored without clamping. BlueLightFilterService clamps it to 0..100 when it reads
     * the intent extra.
     */
    fun getBlueLightWarmthPercent(): Int = preferences.getInt(KEY_BLUE_WARMTH, 35)

    fun setBlueLightWarmthPercent(percent: Int) {
        preferences.edit().putInt(KEY_BLUE_WARMTH, percent).commit()
    }

    /**
     * These strings are the stored key names. Renaming one leaves the old value unread, and its
     * getter falls back to the default.
     */
    private companion object {
        const val KEY_APPS = "apps"
        const val KEY_KIOSK = "kiosk_enabled"
        const val KEY_VOLUME_LOCKED = "volume_locked"
        const val KEY_VOLUME_BEFORE_KIOSK = "volume_before_kiosk"
        const val KEY_BLUE_ENABLED = "blue_light_enabled"
        const val KEY_BLUE_START = "blue_light_start_hour"
        const val KEY_BLUE_END = "blue_light_end_hour"
        const val KEY_BLUE_WARMTH = "blue_light_warmth"
    }
}
