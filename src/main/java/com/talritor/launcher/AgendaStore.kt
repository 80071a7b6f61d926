/*
 * Keeps the agenda as one JSON array string under a single key in its own preferences file. save
 * writes every field of each event, and load turns each entry back into an AgendaEvent in the same
 * order. Optional fields that are missing get fixed defaults, so entries written with fewer fields
 * still load. Each save replaces the whole stored array, so callers must pass the full list every
 * time.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.AgendaEvent
import org.json.JSONArray
import org.json.JSONObject

class AgendaStore(context: Context) {
    private val preferences = context.getSharedPreferences("agenda", Context.MODE_PRIVATE)

    fun load(): List<AgendaEvent> {
        // With nothing stored yet, the result is an empty list and no parsing happens.
        val raw = preferences.getString("items", null) ?: return emptyList()
        // Any malformed entry or missing "id" empties the whole list. Stored order is kept.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A missing daysMask becomes 1, which is bit 0 only and means Monday in the weekly
                // calendar. Missing times become a 09:00 to 10:00 slot.
                AgendaEvent(
                    id = item.getString("id"),
                    title = item.optString("title"),
                    emoji = item.optString("emoji", "📅"),
                    startHour = item.optInt("startHour", 9),
                    startMinute = item.optInt("startMinute", 0),
                    endHour = item.optInt("endHour", 10),
                    endMinute = item.optInt("endMinute", 0),
                    daysMask = item.optInt("daysMask", 1),
                    professionalId = item.optString("professionalId"),
                    place = item.optString("place"),
                    enabled = item.optBoolean("enabled", true)
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(items: List<AgendaEvent>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("emoji", item.emoji)
                put("startHour", item.startHour)
                put("startMinute", item.startMinute)
                put("endHour", item.endHour)
                put("endMinute", item.endMinute)
                put("daysMask", item.daysMask)
                put("professionalId", item.professionalId)
                put("place", item.place)
                put("enabled", item.enabled)
            })
        }
        // apply() writes to disk in the background. A later load through the same preferences
        // still sees the new string, because it is already in memory.
        preferences.edit().putString("items", array.toString()).apply()
    }
}
