/*
 * Fires routine alarms straight into RoutineAlarmReceiver and follows what the app does next: the
 * notification it posts, the activity it starts, what the home shows and speaks, and the alarms it
 * schedules again. Each test first saves a profile with spokenGreeting off, then expects the
 * routine's own words as the last spoken text. TestHost plays the system's part. It starts the
 * services the receiver asks for and moves the main looper's clock, so a routine's countdown can
 * run to its end inside the test.
 */
package com.talritor.launcher

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.talritor.launcher.model.AllowedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoutineTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()

    /**
     * Delivers the intent an alarm would carry for the routine with id "descanso"; the event extra
     * picks a warning or a start.
     */
    private fun alarm(event: String) = RoutineAlarmReceiver().onReceive(
        host.app,
        Intent().putExtra("routine_id", "descanso").putExtra(RoutineScheduler.EXTRA_EVENT, event)
    )

    @Test
    fun warningNotifiesAndTheHomeShowsAndSpeaksIt() {
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
        alarm(RoutineScheduler.EVENT_WARNING_5)

        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // single() fails the test unless exactly one notification was posted.
        val notification = shadowOf(manager).allNotifications.single()
        assertEquals("En 5 minutos: Descanso", shadowOf(notification).contentTitle)
        // The receiver must have started an activity; handing that same intent to MainActivity
        // opens the home as the alarm would.
        val open = shadowOf(host.app).nextStartedActivity
        Robolectric.buildActivity(MainActivity::class.java, open).setup()
        compose.onNodeWithText("En 5 minutos: Descanso").assertExists()
        // The spoken text is the notification title followed by the routine's message.
        assertEquals("En 5 minutos: Descanso. Estoy descansando. Después seguimos.", host.lastSpoken())
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithText("Elegí una opción").assertExists()
        // Every alarm reschedules the routines.
        val alarms = host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        assertTrue(shadowOf(alarms).scheduledAlarms.isNotEmpty())
    }

    @Test
    fun routineStartPausesTheTurnShowsTheCountdownAndReturnsHomeAtTheEnd() {
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
        val game = AllowedApp("com.example.game", "Juego", 15)
        AppSettingsStore(host.app).saveApps(listOf(game))
        val turn = CycleSessionStore(host.app).apply { start(game) }

        alarm(RoutineScheduler.EVENT_START)
        // runServices starts what the start event requested; afterwards the game's turn must be
        // stopped and a routine session open, both read back from their stores.
        host.runServices()
        assertFalse(turn.isRunning)
        assertTrue(RoutineSessionStore(host.app).isRunning())

        val show = shadowOf(host.app).nextStartedActivity
        val home = Robolectric.buildActivity(MainActivity::class.java, show).setup()
        compose.onNodeWithText("Descanso").assertExists()
        // Only the "Quedan 09:" prefix is matched, leaving the seconds of the countdown free.
        compose.onNodeWithText("Quedan 09:", substring = true).assertExists()
        assertEquals("Estoy descansando. Después seguimos.", host.lastSpoken())

        // Ten minutes and one second on the looper clock, one second past the routine's end, must
        // close the session and start the home with the finished flag.
        host.advance(10 * 60_000L + 1_000L)
        assertFalse(RoutineSessionStore(host.app).isRunning())
        val finished = shadowOf(host.app).nextStartedActivity
        assertTrue(finished.getBooleanExtra(RoutineTimerService.EXTRA_ROUTINE_FINISHED, false))
        // The finish is delivered as a new intent to the home already on screen, which must go
        // back to the choice screen.
        home.newIntent(finished)
        compose.onNodeWithText("Elegí una opción").assertExists()
    }
}
