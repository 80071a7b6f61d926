/*
 * Turns each weekly routine into wake-up alarms for its start and for warnings five minutes and
 * one minute before, all delivered to RoutineAlarmReceiver. The alarms are exact when allowed and
 * inexact otherwise. scheduleAll only sets the next occurrence, so it has to run again after each
 * alarm fires or a routine is edited.
 */
package com.talritor.launcher

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.talritor.launcher.model.Routine
import java.util.Calendar

/** Programa el siguiente arranque de cada rutina semanal y sus avisos previos. */
object RoutineScheduler {
    const val EXTRA_EVENT = "routine_event"
    const val EVENT_START = "start"
    const val EVENT_WARNING_5 = "warning_5"
    const val EVENT_WARNING_1 = "warning_1"
    private val EVENTS = listOf(EVENT_START, EVENT_WARNING_5, EVENT_WARNING_1)

    fun scheduleAll(context: Context, routines: List<Routine>) {
        routines.forEach { routine ->
            val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Old alarms for all three events are cancelled first, so a disabled routine, or one
            // with no days, is left with none.
            EVENTS.forEach { alarm.cancel(pendingIntent(context, routine.id, it)) }
            if (!routine.enabled || routine.daysMask == 0) return@forEach
            val next = nextOccurrence(routine, System.currentTimeMillis()) ?: return@forEach
            schedule(context, alarm, next, pendingIntent(context, routine.id, EVENT_START))
            val warning5 = next - 5 * 60_000L
            val warning1 = next - 60_000L
            // Warnings already in the past are skipped: for a 09:00 start evaluated at 08:57, only
            // the 08:59 warning is set.
            if (warning5 > System.currentTimeMillis()) schedule(context, alarm, warning5, pendingIntent(context, routine.id, EVENT_WARNING_5))
            if (warning1 > System.currentTimeMillis()) schedule(context, alarm, warning1, pendingIntent(context, routine.id, EVENT_WARNING_1))
        }
    }

    fun nextOccurrence(routine: Routine, nowMillis: Long): Long? {
        val now = Calendar.getInstance().apply { timeInMillis = nowMillis }
        // Offsets up to 7 let the same weekday next week be found once today's time has passed.
        // For example, a Monday-only 08:00 routine checked on Monday at 09:00 returns the
        // following Monday.
        for (offset in 0..7) {
            val day = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, routine.startHour)
                set(Calendar.MINUTE, routine.startMinute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // Lunes = 0 ... domingo = 6
            val mondayBased = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7
            // Bit 0 is Monday: Calendar.SUNDAY (1) maps to (1+5)%7 = 6 and MONDAY (2) maps to 0.
            // The time must also be strictly after now.
            if ((routine.daysMask and (1 shl mondayBased)) != 0 && day.timeInMillis > nowMillis) return day.timeInMillis
        }
        return null
    }

    fun canScheduleExactly(context: Context): Boolean {
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Before Android 12, exact alarms need no special permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarm.canScheduleExactAlarms()
    }

    private fun schedule(context: Context, alarm: AlarmManager, triggerAt: Long, pending: PendingIntent) {
        if (canScheduleExactly(context)) alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        else alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
    }

    /**
     * The request code mixes the routine id hash and the event hash, so each pair gets its own
     * PendingIntent. The same pair rebuilds a matching one, which lets cancel find it.
     */
    private fun pendingIntent(context: Context, id: String, event: String): PendingIntent = PendingIntent.getBroadcast(
        context, id.hashCode() * 31 + event.hashCode(),
        Intent(context, RoutineAlarmReceiver::class.java)
            .putExtra("routine_id", id)
            .putExtra(EXTRA_EVENT, event),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
}
