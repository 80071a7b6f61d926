/*
 * Persists usage windows as a JSON array in private preferences. It falls back to
 * UsageWindows.defaults whenever nothing is stored, parsing fails or the parsed list fails
 * UsageWindows.isValid.
 */
package com.talritor.launcher

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

class UsageWindowStore(context: Context) {
    private val preferences = context.getSharedPreferences("usage_windows", Context.MODE_PRIVATE)

    fun load(): List<UsageWindow> {
        val raw = preferences.getString("items", null) ?: return UsageWindows.defaults
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val obj = array.getJSONObject(index)
                UsageWindow(
                    obj.getString("id"),
                    obj.getString("name"),
                    obj.getInt("startMinute"),
                    obj.getInt("endMinute"),
                    obj.getInt("daysMask")
                )
            }
        }.getOrNull()?.takeIf { UsageWindows.isValid(it) } ?: UsageWindows.defaults
    }

    fun save(items: List<UsageWindow>): Boolean {
        // Invalid lists are rejected before writing, leaving the stored list unchanged.
        if (!UsageWindows.isValid(items)) return false
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("startMinute", item.startMinute)
                put("endMinute", item.endMinute)
                put("daysMask", item.daysMask)
            })
        }
        // commit writes synchronously, so a load right after save sees the new list.
        preferences.edit().putString("items", array.toString()).commit()
        return true
    }
}
