/*
 * Tracks whose turn it is among the allowed apps; remainingSeconds defaults to the first app's
 * minutesPerTurn times 60, e.g. 5 → 300, or 0 when apps is empty.
 */
package com.talritor.launcher.model

data class AppCycle(
    val apps: List<AllowedApp>,
    val activeIndex: Int = 0,
    val remainingSeconds: Int = apps.firstOrNull()?.let { it.minutesPerTurn * 60 } ?: 0
) {
    // Null when activeIndex falls outside apps.
    val activeApp: AllowedApp?
        get() = apps.getOrNull(activeIndex)
}
