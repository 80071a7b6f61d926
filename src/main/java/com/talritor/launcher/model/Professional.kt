/*
 * Describes a professional by name and specialty; usualPlace defaults to empty and photoUri to
 * null.
 */
package com.talritor.launcher.model

data class Professional(
    val id: String,
    val name: String,
    val specialty: String,
    val usualPlace: String = "",
    val emoji: String = "\ud83e\uddd1\u200d\u2695\ufe0f",
    val photoUri: String? = null,
    val enabled: Boolean = true,
)
