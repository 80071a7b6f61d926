/*
 * Tests the pictogram board: building a phrase through layered choices, whole messages that
 * replace the phrase, the emergency flow, and availability rules that hide or disable pictograms.
 * Each test saves any availability first, then builds MainActivity and taps by label. The last
 * test runs with the app package instrumented so its clock follows the looper. It moves both that
 * clock and the Compose clock to see the schedule change while the home stays open.
 */
package com.talritor.launcher

import android.os.SystemClock
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talritor.launcher.model.PictoAvailability
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class PictoTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()

    @Before
    fun quietHome() {
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
    }

    /**
     * A label can appear on several nodes, such as a pictogram and the phrase strip, so the first
     * match is tapped.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    @Test
    fun layerPathBuildsAPhraseThatIsSpokenAndCleared() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tapping Yo opens the next layer, and the phrase below shows that Quiero was added too.
        tap("Yo")
        compose.onNodeWithText("¿Qué querés hacer?").assertExists()
        tap("Comer")
        compose.onNodeWithText("¿Qué querés comer?").assertExists()
        tap("Pizza")
        // A choice that leads nowhere returns to the first layer.
        compose.onNodeWithText("Elegí una opción").assertExists()
        // The phrase strip pairs each word with its emoji: four words from three taps.
        compose.onNodeWithText("🙋 Yo 👉 Quiero 🍽️ Comer 🍕 Pizza").assertExists()
        tap("🔊 Hablar")
        // The spoken phrase keeps only the words.
        assertEquals("Yo Quiero Comer Pizza", host.lastSpoken())
        tap("Borrar")
        // Borrar empties the phrase, which shows its placeholder prompt again.
        compose.onNodeWithText("Tocá los pictogramas").assertExists()
    }

    @Test
    fun wholeMessageReplacesThePhraseAndIsSpokenAtOnce() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("Agua")
        compose.onNodeWithText("💧 Agua").assertExists()
        // Tapping Sí speaks at once and replaces the Agua phrase instead of adding to it.
        tap("Sí")
        assertEquals("Sí", host.lastSpoken())
        compose.onNodeWithText("👍 Sí").assertExists()
    }

    @Test
    fun emergencyFlowSpeaksWhereAndHowMuchItHurts() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        tap("🆘 Emergencia")
        compose.onNodeWithText("¿Qué necesitás?").assertExists()
        tap("Me duele")
        tap("La panza")
        compose.onNodeWithText("¿Cuánto te duele?").assertExists()
        tap("Mucho")
        // The emergency path speaks its three choices in order and returns to the first layer.
        assertEquals("Me duele La panza Mucho", host.lastSpoken())
        compose.onNodeWithText("Elegí una opción").assertExists()
    }

    @Test
    fun pictogramOutsideItsScheduleIsHiddenOrNotTappable() {
        // agua is outside its schedule and set to hide; jugar is outside its schedule and keeps
        // the default of staying visible.
        PictoAvailabilityStore(host.app).save(
            mapOf(
                "agua" to PictoAvailability("agua", enabled = false, hideOutsideSchedule = true),
                "jugar" to PictoAvailability("jugar", enabled = false)
            )
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("Agua").assertDoesNotExist()
        // So Agua is missing, Jugar is shown but disabled, and other pictograms such as Beber
        // still work.
        compose.onNodeWithText("Jugar").assertIsNotEnabled()
        tap("Beber")
        compose.onNodeWithText("🥤 Beber").assertExists()
    }

    @Test
    @Config(instrumentedPackages = ["com.talritor.launcher"])
    fun pictogramScheduleFollowsTheClockWhileTheHomeStaysOpen() {
        // With its package instrumented, the app reads the looper's clock as System.currentTimeMillis().
        val now = Calendar.getInstance().apply { timeInMillis = SystemClock.uptimeMillis() }
        // Minutes since midnight: for example, 14:05 gives 14 × 60 + 5 = 845, and the window runs
        // from that minute up to the next.
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        PictoAvailabilityStore(host.app).save(
            mapOf("jugar" to PictoAvailability("jugar", startMinute = minute, endMinute = minute + 1))
        )
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Opened inside its one-minute window, Jugar is enabled.
        compose.onNodeWithText("Jugar").assertIsEnabled()
        // The app's clock moves with the looper, the home's coroutines with the compose clock.
        host.advance(61_000L)
        compose.mainClock.advanceTimeBy(61_000L)
        // After 61 s both clocks are past the window's end, so Jugar becomes disabled without a
        // relaunch.
        compose.onNodeWithText("Jugar").assertIsNotEnabled()
    }
}
