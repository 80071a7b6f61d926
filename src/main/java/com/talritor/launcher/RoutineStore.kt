/*
 * Saves routines as a JSON array string under one SharedPreferences key and rebuilds them on load.
 * When nothing has been saved yet, the starter routines are used. load clamps the numeric fields
 * into fixed ranges before the scheduler and timer use them.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.Routine
import com.talritor.launcher.model.starterRoutines
import org.json.JSONArray
import org.json.JSONObject

/** Persistencia JSON mínima de las rutinas en SharedPreferences. */
class RoutineStore(context: Context) {
    private val preferences = context.getSharedPreferences("routines", Context.MODE_PRIVATE)

    fun load(): List<Routine> {
        val raw = preferences.getString(KEY_ROUTINES, null) ?: return starterRoutines
        // Any parse error, such as an entry without id, title or message, discards the whole saved
        // list in favour of the starter routines.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                Routine(
                    id = item.getString("id"),
                    title = item.getString("title"),
                    message = item.getString("message"),
                    emoji = item.optString("emoji", "🙂"),
                    durationMinutes = item.optInt("durationMinutes", 10).coerceIn(1, 180),
                    startHour = item.optInt("startHour", 12).coerceIn(0, 23),
                    startMinute = item.optInt("startMinute", 0).coerceIn(0, 59),
                    daysMask = item.optInt("daysMask", 127),
                    enabled = item.optBoolean("enabled", true)
                )
            }
        }.getOrElse { starterRoutines }
    }

    fun save(routines: List<Routine>) {
        val array = JSONArray()
        routines.forEach { routine ->
            array.put(JSONObject().apply {
                put("id", routine.id)
                put("title", routine.title)
                put("message", routine.message)
                put("emoji", routine.emoji)
                put("durationMinutes", routine.durationMinutes)
                put("startHour", routine.startHour)
                put("startMinute", routine.startMinute)
                put("daysMask", routine.daysMask)
                put("enabled", routine.enabled)
            })
        }
        // Written with commit, so the data is on disk before the method returns.
        preferences.edit().putString(KEY_ROUTINES, array.toString()).commit()
    }

    private companion object {
        const val KEY_ROUTINES = "items"
    }
}
