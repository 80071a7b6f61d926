package com.talritor.launcher.model

/**
 * One page of a visual story.
 */
data class VisualStoryPage(
    val id: String,
    val emoji: String,
    val title: String,
    val message: String,
    val imageUri: String? = null // Optional picture URI
)
