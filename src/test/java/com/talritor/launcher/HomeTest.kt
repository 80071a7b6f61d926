/*
 * Checks the first home screen: the greeting with the profile's name and avatar, the pictogram
 * prompt and app tiles, the spoken greeting, the start of the remote-control service, and the
 * routine alarms set on launch.
 */
package com.talritor.launcher

import android.app.AlarmManager
import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.talritor.launcher.model.AllowedApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()

    @Test
    fun homeGreetsTheChildAndShowsPictogramsAndApps() {
        AppSettingsStore(host.app).saveApps(listOf(AllowedApp("com.example.game", "Juego", 15)))
        // No spokenGreeting value is passed, so the greeting is spoken here, unlike in the silent
        // test below.
        UserProfileStore(host.app).save(UserProfile(preferredName = "Lucía", avatar = "🦊"))
        Robolectric.buildActivity(MainActivity::class.java).setup()

        compose.onNodeWithText("¡Hola, Lucía!").assertExists()
        compose.onNodeWithText("🦊").assertExists()
        compose.onNodeWithText("Elegí una opción").assertExists()
        compose.onNodeWithText("Juego").assertExists()
        // The spoken form drops the exclamation marks shown on screen.
        assertEquals(listOf("Hola, Lucía"), host.spoken())
        assertEquals(RemoteControlService::class.java.name, shadowOf(host.app).nextStartedService.component?.className)
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Keeps only alarms whose saved intent marks a routine start, and collects their routine
        // ids.
        val started = alarms.map { shadowOf(it.operation).savedIntent }
            .filter { it.getStringExtra(RoutineScheduler.EXTRA_EVENT) == RoutineScheduler.EVENT_START }
            .map { it.getStringExtra("routine_id") }
        // No routines were saved, so these four are the ones the home schedules on its own.
        assertEquals(setOf("descanso", "almuerzo", "bano", "escuela"), started.toSet())
    }

    @Test
    fun greetingIsSilentWhenTheProfileSaysSo() {
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // With no preferredName saved, the greeting uses Mateo.
        compose.onNodeWithText("¡Hola, Mateo!").assertExists()
        assertEquals(emptyList<String>(), host.spoken())
    }
}
