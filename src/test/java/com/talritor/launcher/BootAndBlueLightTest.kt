/*
 * Checks what the boot broadcast restores and when the blue-light filter runs. The boot test seeds
 * a running game turn, a routine, kiosk mode and device ownership, then sends
 * ACTION_BOOT_COMPLETED. It reads back the started services in order, the lock-task packages and
 * the alarm queue. The filter tests set hours in AppSettingsStore and call
 * BlueLightManager.checkAndApply at a chosen time of day, then run services and read
 * BlueLightFilterService.isActive.
 */
package com.talritor.launcher

import android.app.AlarmManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.talritor.launcher.model.AllowedApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class BootAndBlueLightTest {
    private val host = TestHost()

    @Test
    fun bootRestoresServicesPolicyTimersAndAlarms() {
        val game = AllowedApp("com.example.game", "Juego", 15)
        AppSettingsStore(host.app).apply { saveApps(listOf(game)); setKioskEnabled(true) }
        host.makeDeviceOwner()
        CycleSessionStore(host.app).start(game)
        RoutineSessionStore(host.app).start("descanso", 10)

        // idle lets the receiver's work finish before the started services are read.
        host.app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        host.idle()

        val started = shadowOf(host.app).allStartedServices
        // Services start in this order, so started[1] and started[2] below are the cycle and
        // routine timers.
        assertEquals(
            listOf(RemoteControlService::class.java.name, CycleTimerService::class.java.name, RoutineTimerService::class.java.name),
            started.map { it.component?.className }
        )
        assertEquals(game.packageName, started[1].getStringExtra(CycleTimerService.EXTRA_PACKAGE))
        assertEquals("descanso", started[2].getStringExtra(RoutineTimerService.EXTRA_ROUTINE_ID))
        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(host.app, PictoDeviceAdminReceiver::class.java)
        // Lock task allows the launcher's own package first, then the allowed game.
        assertArrayEquals(arrayOf(host.app.packageName, game.packageName), dpm.getLockTaskPackages(admin))
        val alarms = host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertTrue(shadowOf(alarms).scheduledAlarms.isNotEmpty())
    }

    /**
     * Builds today's time at hour:30, half way through the hour, so each check sits clearly inside
     * or outside a boundary.
     */
    private fun at(hour: Int) = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, 30)
    }.timeInMillis

    private fun filterOnAt(hour: Int): Boolean {
        BlueLightManager.checkAndApply(host.app, at(hour))
        // Services run so the filter service can start or stop before its state is read.
        host.runServices()
        return BlueLightFilterService.isActive()
    }

    @Test
    fun blueLightFilterFollowsItsHoursAcrossMidnight() {
        shadowOf(host.app).grantPermissions(android.Manifest.permission.SYSTEM_ALERT_WINDOW)
        AppSettingsStore(host.app).apply {
            setBlueLightFilterEnabled(true)
            setBlueLightStartHour(21)
            setBlueLightEndHour(7)
        }
        // With start 21 and end 7 the range wraps past midnight. 22:30 and 3:30 are inside, while
        // 7:30 and 12:30 are not, which shows the end hour is excluded. 21:30 shows the start hour
        // is included.
        assertTrue(filterOnAt(22))
        assertTrue(filterOnAt(3))
        assertFalse(filterOnAt(7))
        assertFalse(filterOnAt(12))
        assertTrue(filterOnAt(21))
        // Turning the setting off stops the filter even inside its hours.
        AppSettingsStore(host.app).setBlueLightFilterEnabled(false)
        assertFalse(filterOnAt(22))
    }

    @Test
    fun blueLightFilterWithinOneDayStaysInsideItsHours() {
        AppSettingsStore(host.app).apply {
            setBlueLightFilterEnabled(true)
            setBlueLightStartHour(8)
            setBlueLightEndHour(18)
        }
        // For 8 to 18 within one day, 8:30 is inside, 18:30 falls in the excluded end hour and
        // 3:30 is before the start.
        assertTrue(filterOnAt(8))
        assertFalse(filterOnAt(18))
        assertFalse(filterOnAt(3))
    }
}
