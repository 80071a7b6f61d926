/*
 * Finds which time-of-day window contains a given instant, builds a per-day key from it, and
 * checks that a set of windows covers every weekday. active turns the instant into a minute of the
 * day and a weekday bit. It returns the first window whose day mask and minute range both match.
 * key combines the year, the day of the year and that window's id. isValid stands apart, checking
 * that custom windows tile each of the seven days exactly.
 */
package com.talritor.launcher

import java.util.Calendar

object UsageWindows {
    /**
     * Half-open minute ranges [start, end) that run back to back from 0 to 1440.
     */
    val defaults = listOf(
        UsageWindow("madrugada", "Madrugada", 0, 480),
        UsageWindow("manana", "Mañana", 480, 720),
        UsageWindow("tarde", "Tarde", 720, 1080),
        UsageWindow("noche", "Noche", 1080, 1440)
    )

    fun active(nowMillis: Long, windows: List<UsageWindow> = defaults): UsageWindow {
        val safeWindows = windows.ifEmpty { defaults }
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        // Example: 13:45 gives 13*60+45 = 825, which falls in the window starting at 720.
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        // Monday maps to bit 0, Sunday to bit 6
        val dayBit = 1 shl ((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7)
        // If nothing matches, for example because custom windows leave a gap, the first window is
        // returned, so the result is never null.
        return safeWindows.firstOrNull { dayBit and it.daysMask != 0 && minute in it.startMinute until it.endMinute }
            ?: safeWindows.first()
    }

    fun key(nowMillis: Long, windows: List<UsageWindow> = defaults): String {
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        val window = active(nowMillis, windows)
        // The key changes when either the day or the active window changes, so each window on each
        // day gets its own key.
        return "%04d-%03d-%s".format(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.DAY_OF_YEAR),
            window.id
        )
    }

    fun isValid(windows: List<UsageWindow>): Boolean {
        if (windows.isEmpty()) return false
        if (windows.any {
                it.id.isBlank() ||
                    it.name.isBlank() ||
                    it.daysMask == 0 ||
                    it.startMinute !in 0..1439 ||
                    it.endMinute !in 1..1440 ||
                    it.startMinute >= it.endMinute
            }
        ) {
            return false
        }
        // Every weekday must be covered from 0 to 1440 without gaps or overlaps
        return (0..6).all { day ->
            val dayWindows = windows
                .filter { it.daysMask and (1 shl day) != 0 }
                .sortedBy { it.startMinute }
            dayWindows.isNotEmpty() &&
                dayWindows.first().startMinute == 0 &&
                dayWindows.last().endMinute == 1440 &&
                dayWindows.zipWithNext().all { (left, right) -> left.endMinute == right.startMinute }
        }
    }
}
