/*
 * Describes a titled story as a list of pages, enabled by default.
 */
package com.talritor.launcher.model

data class VisualStory(
    val id: String,
    val emoji: String,
    val title: String,
    val pages: List<VisualStoryPage>,
    val enabled: Boolean = true,
)
