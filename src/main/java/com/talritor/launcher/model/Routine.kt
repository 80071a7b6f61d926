/*
 * Describes a routine starting at startHour:startMinute; by default daysMask has its seven low
 * bits set.
 */
package com.talritor.launcher.model

data class Routine(
    val id: String,
    val title: String,
    val message: String,
    val emoji: String,
    val durationMinutes: Int,
    val startHour: Int,
    val startMinute: Int,
    val daysMask: Int = 0b1111111,
    val enabled: Boolean = true,
)
