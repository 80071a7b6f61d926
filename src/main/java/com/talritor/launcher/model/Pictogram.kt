/*
 * Describes one pictogram; spokenText defaults to label unless given separately.
 */
package com.talritor.launcher.model

data class Pictogram(
    val id: String,
    val emoji: String,
    val label: String,
    val spokenText: String = label,
    val category: String,
)
