/*
 * Persists the list of professionals as a JSON array in private preferences, keeping list order;
 * load and save mirror each other field by field.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.Professional
import org.json.JSONArray
import org.json.JSONObject

class ProfessionalStore(context: Context) {
    private val preferences = context.getSharedPreferences("professionals", Context.MODE_PRIVATE)

    fun load(): List<Professional> {
        val raw = preferences.getString("items", null) ?: return emptyList()
        // A malformed array or an entry without an id makes the whole load return an empty list.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // Missing text fields become empty strings, the emoji gets a default, and a blank
                // photo URI becomes null.
                Professional(
                    id = item.getString("id"),
                    name = item.optString("name"),
                    specialty = item.optString("specialty"),
                    usualPlace = item.optString("usualPlace"),
                    emoji = item.optString("emoji", "🧑‍⚕️"),
                    photoUri = item.optString("photoUri").ifBlank { null },
                    enabled = item.optBoolean("enabled", true)
                )
            }
        }.getOrDefault(emptyList())
    }

    fun save(items: List<Professional>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(JSONObject().apply {
                put("id", item.id)
                put("name", item.name)
                put("specialty", item.specialty)
                put("usualPlace", item.usualPlace)
                put("emoji", item.emoji)
                // Null is stored as an empty string, which load turns back into null.
                put("photoUri", item.photoUri ?: "")
                put("enabled", item.enabled)
            })
        }
        preferences.edit().putString("items", array.toString()).apply()
    }
}
