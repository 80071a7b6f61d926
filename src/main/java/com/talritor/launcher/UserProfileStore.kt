/*
 * Persists a single UserProfile as a JSON string under one key in private shared preferences. save
 * writes every field, with length caps and missing photos stored as empty strings. load reverses
 * this: it turns blank photo fields back into null and applies the same caps again. A missing
 * record or any parse failure yields the default profile.
 */
package com.talritor.launcher

import android.content.Context

import org.json.JSONObject

class UserProfileStore(context: Context) {
    private val preferences = context.getSharedPreferences("user_profile", Context.MODE_PRIVATE)

    fun load(): UserProfile = runCatching {
        val raw = preferences.getString("profile", null) ?: return UserProfile()
        JSONObject(raw).let {
            UserProfile(
                preferredName = it.optString("preferredName", "Mateo").take(50),
                birthDate = it.optString("birthDate", "2014-01-01").take(10),
                avatar = it.optString("avatar", "👋").ifBlank { "👋" }.take(12),
                photoUri = it.optString("photoUri").takeIf(String::isNotBlank),
                photoPath = it.optString("photoPath").takeIf(String::isNotBlank),
                spokenGreeting = it.optBoolean("spokenGreeting", true),
                showWeeklyCalendar = it.optBoolean("showWeeklyCalendar", true)
            )
        }
    }.getOrDefault(UserProfile())

    fun save(profile: UserProfile) {
        preferences.edit()
            .putString(
                "profile",
                JSONObject()
                    .put("preferredName", profile.preferredName.take(50))
                    .put("birthDate", profile.birthDate.take(10))
                    .put("avatar", profile.avatar.take(12))
                    .put("photoUri", profile.photoUri ?: "")
                    .put("photoPath", profile.photoPath ?: "")
                    .put("spokenGreeting", profile.spokenGreeting)
                    .put("showWeeklyCalendar", profile.showWeeklyCalendar)
                    .toString()
            )
            .apply()
    }
}
