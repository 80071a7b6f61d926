/*
 * Converts a volume percentage into a step on a device volume scale.
 */
package com.talritor.launcher

object VolumeLimit {
    fun targetStep(maximumStep: Int, percent: Int): Int {
        if (maximumStep <= 0) return 0
        // Percent is clamped to 0..100 and the result rounded down, so a maximum of 15 at 50%
        // gives 7.
        return (maximumStep * percent.coerceIn(0, 100) / 100f).toInt().coerceIn(0, maximumStep)
    }
}
