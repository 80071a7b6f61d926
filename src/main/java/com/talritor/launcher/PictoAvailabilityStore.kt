/*
 * Persists pictogram availability rules as one JSON array in private preferences; load rebuilds a
 * map keyed by pictogram id, and save writes the map's values back.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.PictoAvailability
import org.json.JSONArray
import org.json.JSONObject

class PictoAvailabilityStore(context: Context) {
    private val preferences = context.getSharedPreferences("picto_availability", Context.MODE_PRIVATE)

    fun load(): Map<String, PictoAvailability> {
        val raw = preferences.getString("items", null) ?: return emptyMap()
        // Any parse failure, including an entry missing its id, discards every entry and yields an
        // empty map.
        return runCatching {
            val array = JSONArray(raw)
            buildMap {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // Missing fields fall back to an unrestricted rule: enabled, all seven day
                    // bits (127) and the whole day from 0 to 1440.
                    val rule = PictoAvailability(
                        pictogramId = item.getString("id"),
                        enabled = item.optBoolean("enabled", true),
                        daysMask = item.optInt("daysMask", 127),
                        startMinute = item.optInt("startMinute", 0),
                        endMinute = item.optInt("endMinute", 1440),
                        hideOutsideSchedule = item.optBoolean("hideOutsideSchedule", false)
                    )
                    // A repeated id keeps the later entry.
                    put(rule.pictogramId, rule)
                }
            }
        }.getOrDefault(emptyMap())
    }

    fun save(items: Map<String, PictoAvailability>) {
        val array = JSONArray()
        // Only values are written and map keys are not stored, so each value's own id becomes its
        // key on the next load.
        items.values.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.pictogramId)
                put("enabled", item.enabled)
                put("daysMask", item.daysMask)
                put("startMinute", item.startMinute)
                put("endMinute", item.endMinute)
                put("hideOutsideSchedule", item.hideOutsideSchedule)
            })
        }
        preferences.edit().putString("items", array.toString()).apply()
    }
}
