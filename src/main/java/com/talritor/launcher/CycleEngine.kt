/*
 * Counts an app cycle down by one second and rotates to the next app when a turn ends.
 */
package com.talritor.launcher

import com.talritor.launcher.model.AppCycle

object CycleEngine {
    fun tick(cycle: AppCycle): AppCycle {
        if (cycle.apps.isEmpty()) return cycle
        if (cycle.remainingSeconds > 1) return cycle.copy(remainingSeconds = cycle.remainingSeconds - 1)

        // Wraps around: activeIndex 2 of 3 apps becomes 0, and minutesPerTurn 5 gives 300 seconds.
        val nextIndex = (cycle.activeIndex + 1) % cycle.apps.size
        val nextMinutes = cycle.apps[nextIndex].minutesPerTurn
        return cycle.copy(activeIndex = nextIndex, remainingSeconds = nextMinutes * 60)
    }
}
