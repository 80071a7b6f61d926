/*
 * Stores the family member list as a JSON array string in private shared preferences. load reads
 * the list back, and save overwrites the whole list. load returns starterFamily when nothing is
 * stored or when the stored text cannot be parsed.
 */
package com.talritor.launcher

import android.content.Context
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.starterFamily
import org.json.JSONArray
import org.json.JSONObject

class FamilyStore(context: Context) {
    private val preferences = context.getSharedPreferences("family", Context.MODE_PRIVATE)

    fun load(): List<FamilyMember> {
        // When no value has been saved yet, the starter list is returned unchanged.
        val serialized = preferences.getString("members", null) ?: return starterFamily

        // A malformed entry or a missing id, relationship or emoji throws, so the entire list
        // falls back to starterFamily and no partial entries are kept.
        return runCatching {
            val items = JSONArray(serialized)
            List(items.length()) { index ->
                val item = items.getJSONObject(index)
                FamilyMember(
                    id = item.getString("id"),
                    relationship = item.getString("relationship"),
                    name = item.optString("name"),
                    photoUri = item.optString("photoUri").ifBlank { null },
                    emoji = item.getString("emoji")
                )
            }
        }.getOrDefault(starterFamily)
    }

    fun save(members: List<FamilyMember>) {
        val items = JSONArray()
        members.forEach { member ->
            items.put(JSONObject().apply {
                put("id", member.id)
                put("relationship", member.relationship)
                put("name", member.name)
                // A missing photo is saved as an empty string, and load turns a blank value back
                // into null.
                put("photoUri", member.photoUri.orEmpty())
                put("emoji", member.emoji)
            })
        }
        preferences.edit().putString("members", items.toString()).apply()
    }
}
