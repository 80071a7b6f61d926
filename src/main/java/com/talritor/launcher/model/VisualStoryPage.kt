package com.talritor.launcher.model

/**
 * Модель страницы визуальной истории.
 */
data class VisualStoryPage(
    val id: String,
    val emoji: String,
    val title: String,
    val message: String,
    val imageUri: String? = null // Необязательный URI картинки
)
