/*
 * Chooses the current package from an ordered list, or the one after a finished package.
 */
package com.talritor.launcher

object CycleOrder {
    fun validCurrent(current: String?, running: String?, ordered: List<String>): String? {
        if (ordered.isEmpty()) return null
        return current.takeIf { it in ordered }
            ?: running.takeIf { it in ordered }
            ?: ordered.first()
    }

    fun nextAfter(finished: String?, ordered: List<String>): String? {
        if (ordered.isEmpty()) return null
        val index = ordered.indexOf(finished)
        // With [a, b, c], finishing c wraps to a, and an unknown or null package also yields a.
        return if (index >= 0) ordered[(index + 1) % ordered.size] else ordered.first()
    }
}
