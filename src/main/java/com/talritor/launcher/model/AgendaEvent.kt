/*
 * Describes one agenda entry: its start and end as hour and minute, its repeat days as a bitmask,
 * and an enabled flag.
 */
package com.talritor.launcher.model

data class AgendaEvent(
    val id: String,
    val title: String,
    val emoji: String = "📅",
    val startHour: Int,
    val startMinute: Int,
    val endHour: Int,
    val endMinute: Int,
    val daysMask: Int, // Bitmask of days
    val professionalId: String = "", // Optional; empty when unset
    val place: String = "",
    val enabled: Boolean = true
)
