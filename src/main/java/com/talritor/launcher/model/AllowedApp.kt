package com.talritor.launcher.model

data class AllowedApp(
    val packageName: String,
    val label: String,
    val minutesPerTurn: Int,
    val maxVolumePercent: Int = 60,
    val enabled: Boolean = true,
    // Optional per-window budget: window id → minutes.
    // Missing entry falls back to minutesPerTurn.
    val minutesByWindow: Map<String, Int> = emptyMap()
) {
    /**
     * Clamped to 1..120 even after the fallback; e.g. 0 becomes 1, 200 becomes 120.
     */
    fun minutesFor(windowId: String): Int =
        (minutesByWindow[windowId] ?: minutesPerTurn).coerceIn(1, 120)
}
