/*
 * Checks a pictogram's availability rule at a given moment using its enabled flag, a Monday-first
 * weekday bitmask and a minute-of-day window that may wrap past midnight.
 */
package com.talritor.launcher

import com.talritor.launcher.model.PictoAvailability
import java.util.Calendar

object PictoAvailabilityRules {
    fun isAvailable(item: PictoAvailability, nowMillis: Long = System.currentTimeMillis()): Boolean {
        if (!item.enabled || item.daysMask == 0) return false
        val calendar = Calendar.getInstance().apply { timeInMillis = nowMillis }
        // Calendar numbers Sunday 1 and Monday 2, so this maps Monday to 0 and Sunday to 6.
        val mondayBasedDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
        val minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)
        val start = item.startMinute.coerceIn(0, 1439)
        val end = item.endMinute.coerceIn(0, 1440)

        fun selectedDay(day: Int): Boolean = item.daysMask and (1 shl day) != 0

        // Equal start and end also count as a whole day.
        if (start == 0 && end == 1440 || start == end) return selectedDay(mondayBasedDay)
        return if (start < end) {
            selectedDay(mondayBasedDay) && minute in start until end
        } else {
            // Overnight range: early minutes belong to the previous day's schedule
            if (minute >= start) {
                selectedDay(mondayBasedDay)
            } else {
                // For a 22:00–06:00 window, 02:00 on Tuesday passes only if Monday's bit is set.
                minute < end && selectedDay((mondayBasedDay + 6) % 7)
            }
        }
    }
}
