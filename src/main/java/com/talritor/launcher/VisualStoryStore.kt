/*
 * Stores the list of visual stories and their pages as one JSON array in private shared
 * preferences. When nothing is saved or parsing fails, it falls back to starterStories. save
 * writes every story and page field, with a missing page image stored as an empty string. load
 * reads them back, uses defaults for missing optional fields and maps a blank image back to null.
 */
package com.talritor.launcher

import android.content.Context

import com.talritor.launcher.model.VisualStory
import com.talritor.launcher.model.VisualStoryPage
import com.talritor.launcher.model.starterStories

import org.json.JSONArray
import org.json.JSONObject

class VisualStoryStore(context: Context) {
    private val preferences = context.getSharedPreferences("visual_stories", Context.MODE_PRIVATE)

    fun load(): List<VisualStory> {
        val raw = preferences.getString("stories", null) ?: return starterStories
        // Any failure, such as a story or page without an "id" or an element that is not an
        // object, discards the whole list and returns starterStories rather than a partial list.
        return runCatching {
            val array = JSONArray(raw)
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                // A story saved without a "pages" array loads with no pages.
                val pagesArray = item.optJSONArray("pages") ?: JSONArray()
                VisualStory(
                    id = item.getString("id"),
                    emoji = item.optString("emoji", "📖"),
                    title = item.optString("title", "Historia"),
                    enabled = item.optBoolean("enabled", true),
                    pages = List(pagesArray.length()) { pageIndex ->
                        val page = pagesArray.getJSONObject(pageIndex)
                        VisualStoryPage(
                            id = page.getString("id"),
                            emoji = page.optString("emoji", "🙂"),
                            title = page.optString("title", ""),
                            message = page.optString("message", ""),
                            imageUri = page.optString("imageUri").takeIf(String::isNotBlank)
                        )
                    }
                )
            }
        }.getOrDefault(starterStories)
    }

    fun save(stories: List<VisualStory>) {
        val array = JSONArray()
        stories.forEach { story ->
            array.put(
                JSONObject()
                    .put("id", story.id)
                    .put("emoji", story.emoji)
                    .put("title", story.title)
                    .put("enabled", story.enabled)
                    .put(
                        "pages",
                        JSONArray().also { pages ->
                            story.pages.forEach { page ->
                                pages.put(
                                    JSONObject()
                                        .put("id", page.id)
                                        .put("emoji", page.emoji)
                                        .put("title", page.title)
                                        .put("message", page.message)
                                        .put("imageUri", page.imageUri ?: "")
                                )
                            }
                        }
                    )
            )
        }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putString("stories", array.toString()).apply()
    }
}
