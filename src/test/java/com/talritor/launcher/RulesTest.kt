/*
 * Calls the pure scheduling, cycle and limit rules directly with fixed inputs and checks their
 * edges: wrap-arounds, clamps, half-open ranges, empty lists and exact boundary minutes. No
 * Android runner is used; at() builds local times in one fixed week, so each Calendar weekday
 * lands on a known date and two calls with the same arguments give equal millis.
 */
package com.talritor.launcher

import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.AppCycle
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Routine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

/** The rules that the jobs rest on, called directly. */
class RulesTest {
    /** A local time in the week of Monday 2026-12-14. */
    private fun at(dayOfWeek: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
        // clear() zeroes seconds and milliseconds so results compare exactly. The day offset puts
        // Monday first: MONDAY is 2, and (2 + 5) % 7 = 0 gives the 14th; SUNDAY is 1, which gives
        // 6, the 20th.
        clear()
        set(2026, Calendar.DECEMBER, 14 + (dayOfWeek + 5) % 7, hour, minute)
    }.timeInMillis

    private val monday = Calendar.MONDAY
    private val tuesday = Calendar.TUESDAY

    @Test
    fun cycleEngineCountsDownThenMovesToTheNextAppAndWraps() {
        // Durations are minutes. A's 1 becomes 60 seconds, so one tick leaves 59, and B's 2
        // becomes 120 once the cycle moves to B.
        val cycle = AppCycle(listOf(AllowedApp("a", "A", 1), AllowedApp("b", "B", 2)))
        assertEquals(59, CycleEngine.tick(cycle).remainingSeconds)
        // A tick with one second left switches to the next app instead of reaching zero, and after
        // the last app it goes back to the first.
        val next = CycleEngine.tick(cycle.copy(remainingSeconds = 1))
        assertEquals("b", next.activeApp?.packageName)
        assertEquals(120, next.remainingSeconds)
        assertEquals("a", CycleEngine.tick(next.copy(remainingSeconds = 1)).activeApp?.packageName)
        // An empty cycle ticks to an equal, unchanged cycle.
        val empty = AppCycle(emptyList())
        assertEquals(empty, CycleEngine.tick(empty))
    }

    @Test
    fun cycleOrderPrefersCurrentThenRunningAndWrapsAfterTheLast() {
        val order = listOf("a", "b", "c")
        // validCurrent keeps the current id when it is in the order, else the running id, else the
        // first entry; an empty order gives null.
        assertEquals("b", CycleOrder.validCurrent("b", "c", order))
        assertEquals("c", CycleOrder.validCurrent("x", "c", order))
        assertEquals("a", CycleOrder.validCurrent(null, "x", order))
        assertNull(CycleOrder.validCurrent("a", "a", emptyList()))
        // nextAfter wraps from the last entry to the first, and also falls back to the first for
        // an id not in the order.
        assertEquals("a", CycleOrder.nextAfter("c", order))
        assertEquals("a", CycleOrder.nextAfter("x", order))
        assertNull(CycleOrder.nextAfter("a", emptyList()))
    }

    @Test
    fun volumeLimitTruncatesAndClamps() {
        // 50 percent of 15 steps is 7.5, truncated to 7; 140 percent clamps to the maximum, a
        // negative percent to 0, and a maximum of 0 gives 0.
        assertEquals(7, VolumeLimit.targetStep(15, 50))
        assertEquals(15, VolumeLimit.targetStep(15, 140))
        assertEquals(0, VolumeLimit.targetStep(15, -5))
        assertEquals(0, VolumeLimit.targetStep(0, 50))
    }

    @Test
    fun pairingTicketExpiresAtItsExpiry() {
        // The expiry is exclusive: the ticket is valid at 999 and invalid at exactly 1000.
        val ticket = PairingTicket("00004821", "secret", 1_000L)
        assertTrue(ticket.isValid(999L))
        assertFalse(ticket.isValid(1_000L))
    }

    @Test
    fun mathChallengeAnswersMatchTheirText() {
        // mathAnswer in TestHost.kt recomputes each answer from the question text, which is also
        // the failure message; asking for zero questions gives none.
        MathChallenge.create(60).forEach { assertEquals(it.text, mathAnswer(it.text), it.answer) }
        assertEquals(0, MathChallenge.create(0).size)
    }

    @Test
    fun usageWindowsPickTheActiveWindowAndCheckCoverage() {
        // Under the defaults the boundary minute belongs to the later window: 11:59 is still
        // "manana", 12:00 is "tarde".
        assertEquals("manana", UsageWindows.active(at(monday, 11, 59)).id)
        assertEquals("tarde", UsageWindows.active(at(monday, 12, 0)).id)
        // The key joins year, day of year and window id; 14 December 2026 is day 348.
        assertEquals("2026-348-tarde", UsageWindows.key(at(monday, 12, 0)))
        // Monday is bit 0 of the day mask, so 0b0011111 is Monday to Friday and 0b1100000 is
        // Saturday and Sunday; minutes run from 0 to 1440.
        val weekdays = UsageWindow("semana", "Semana", 0, 1440, 0b0011111)
        val weekend = UsageWindow("finde", "Finde", 0, 1440, 0b1100000)
        // With no window for the day, the first one is used.
        assertEquals("semana", UsageWindows.active(at(Calendar.SATURDAY, 10), listOf(weekdays)).id)
        assertEquals("finde", UsageWindows.active(at(Calendar.SATURDAY, 10), listOf(weekdays, weekend)).id)

        assertTrue(UsageWindows.isValid(UsageWindows.defaults))
        assertTrue(UsageWindows.isValid(listOf(weekdays, weekend)))
        // Every day must be covered from 0 to 1440 with no gap or overlap. Weekdays alone leave
        // the weekend bare, 600 to 700 is a gap, 700 to 800 an overlap, and an empty list covers
        // nothing.
        assertFalse(UsageWindows.isValid(listOf(weekdays)))
        assertFalse(UsageWindows.isValid(listOf(UsageWindow("a", "A", 0, 600), UsageWindow("b", "B", 700, 1440))))
        assertFalse(UsageWindows.isValid(listOf(UsageWindow("a", "A", 0, 800), UsageWindow("b", "B", 700, 1440))))
        assertFalse(UsageWindows.isValid(emptyList()))
    }

    @Test
    fun pictoAvailabilityHandlesDaysAndOvernightRanges() {
        // Start after end, 22:00 to 02:00, is an overnight range, here on Mondays only.
        val night = PictoAvailability("x", daysMask = 0b0000001, startMinute = 22 * 60, endMinute = 2 * 60)
        assertTrue(PictoAvailabilityRules.isAvailable(night, at(monday, 23)))
        // Tuesday's early hours belong to Monday's schedule.
        assertTrue(PictoAvailabilityRules.isAvailable(night, at(tuesday, 1)))
        // Tuesday 23:00 fails because only a Monday night may open the range.
        assertFalse(PictoAvailabilityRules.isAvailable(night, at(tuesday, 23)))
        assertFalse(PictoAvailabilityRules.isAvailable(night, at(monday, 12)))

        val day = PictoAvailability("x", startMinute = 9 * 60, endMinute = 17 * 60)
        // The range is half-open: 9:00 is inside, 17:00 is outside. A picto with default fields is
        // available at any hour, and a disabled one at none.
        assertTrue(PictoAvailabilityRules.isAvailable(day, at(monday, 9)))
        assertFalse(PictoAvailabilityRules.isAvailable(day, at(monday, 17)))
        assertTrue(PictoAvailabilityRules.isAvailable(PictoAvailability("x"), at(monday, 3)))
        assertFalse(PictoAvailabilityRules.isAvailable(PictoAvailability("x", enabled = false), at(monday, 12)))
    }

    @Test
    fun routineNextOccurrenceFindsTheNextSelectedDay() {
        val mondays = Routine("r", "R", "m", "🙂", 10, 8, 0, daysMask = 0b0000001)
        // At 7:00 on Monday the next start is 8:00 the same day.
        assertEquals(at(monday, 8), RoutineScheduler.nextOccurrence(mondays, at(monday, 7)))
        // A start exactly now, or already past, goes to next week.
        assertEquals(at(monday, 8) + 7 * 24 * 3_600_000L, RoutineScheduler.nextOccurrence(mondays, at(monday, 8)))
        val tuesdays = mondays.copy(daysMask = 0b0000010)
        // Asked on Monday at 9:00, a Tuesday-only routine starts the next day; with no day
        // selected there is no next start.
        assertEquals(at(tuesday, 8), RoutineScheduler.nextOccurrence(tuesdays, at(monday, 9)))
        assertNull(RoutineScheduler.nextOccurrence(mondays.copy(daysMask = 0), at(monday, 7)))
    }
}
