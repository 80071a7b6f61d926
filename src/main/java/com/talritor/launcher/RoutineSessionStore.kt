/*
 * Persists one running routine session. The end time is stored on the wall clock and on the
 * elapsed clock since boot, along with the boot count at start. remainingMillis uses whichever
 * clock still applies.
 */
package com.talritor.launcher

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** Sesión activa con reloj monótono y fecha de respaldo. */
class RoutineSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences("routine_session", Context.MODE_PRIVATE)

    val routineId: String? get() = preferences.getString(KEY_ROUTINE_ID, null)
    fun getEndsAtMillis(): Long = preferences.getLong(KEY_ENDS_AT, 0L)
    private fun getElapsedDeadline(): Long = preferences.getLong(KEY_ELAPSED_DEADLINE, 0L)
    fun isRunning(): Boolean = routineId != null && getEndsAtMillis() > 0L

    fun start(id: String, durationMinutes: Int) {
        // The Int minutes are multiplied by a Long, so the result is a Long: 15 minutes gives
        // 900000 ms.
        val durationMillis = durationMinutes * 60_000L
        preferences.edit()
            .putString(KEY_ROUTINE_ID, id)
            .putLong(KEY_ENDS_AT, System.currentTimeMillis() + durationMillis)
            .putLong(KEY_ELAPSED_DEADLINE, SystemClock.elapsedRealtime() + durationMillis)
            .putInt(KEY_BOOT_COUNT, Settings.Global.getInt(
                appContext.contentResolver, Settings.Global.BOOT_COUNT, -1))
            .commit()
    }

    fun remainingMillis(): Long {
        if (!isRunning()) return 0L
        val saved = preferences.getInt(KEY_BOOT_COUNT, -1)
        val current = Settings.Global.getInt(
            appContext.contentResolver, Settings.Global.BOOT_COUNT, -2)
        // Within the same boot, the elapsed clock is unaffected by changes to the wall clock.
        // After a reboot the elapsed clock restarts, so the wall-clock end is used instead. The
        // different defaults (-1 when saved, -2 when read) make an unreadable boot count fall back
        // to the wall clock.
        val remaining = if (saved == current) {
            getElapsedDeadline() - SystemClock.elapsedRealtime()
        } else {
            getEndsAtMillis() - System.currentTimeMillis()
        }
        // An overdue session reports 0, never a negative value.
        return remaining.coerceAtLeast(0L)
    }

    fun finish() {
        preferences.edit()
            .clear()
            .commit()
    }

    private companion object {
        const val KEY_ROUTINE_ID = "routine_id"
        const val KEY_ENDS_AT = "ends_at"
        const val KEY_ELAPSED_DEADLINE = "elapsed_deadline"
        const val KEY_BOOT_COUNT = "boot_count"
    }
}
