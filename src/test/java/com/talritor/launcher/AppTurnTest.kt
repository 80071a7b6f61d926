/*
 * Exercises an allowed app's turn from its home tile to its end, using a game with a three-minute
 * turn and a 50 percent volume cap. Taps go through the Compose rule on a MainActivity built by
 * Robolectric, while services, the clock and device policy are driven through TestHost. Turn state
 * lives in CycleSessionStore. Each test either seeds that store directly or reaches it through the
 * UI and CycleTimerService. Afterwards it checks the stores, the shadow service and activity
 * queues, toasts and the music stream volume.
 */
package com.talritor.launcher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.talritor.launcher.model.AllowedApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTurnTest {
    /**
     * An empty compose rule attaches to whichever activity Robolectric builds, so each test
     * launches MainActivity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()
    /**
     * Three minutes per turn is 180,000 ms, the figure the timing tests below count against;
     * maxVolumePercent 50 sets the cap checked through VolumeLimit.targetStep.
     */
    private val game = AllowedApp("com.example.game", "Juego", 3, maxVolumePercent = 50)
    private val audio get() = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun setUp() {
        // The spoken greeting is off so that home speech does not show up in the later lastSpoken
        // checks.
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
        host.allowApp(game)
    }

    private fun launchHome() = Robolectric.buildActivity(MainActivity::class.java).setup().also {
        // Clearing the started-services queue drops whatever the home starts on launch, so
        // nextStartedService later returns the service started by the tap.
        shadowOf(host.app).clearStartedServices()
    }

    /**
     * Scrolling first brings a tile below the fold into view before it is clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun appTileStartsTheTimerCapsTheVolumeAndOpensTheApp() {
        val activity = launchHome().get()
        // The stream starts at its maximum, so the final check only passes if the tap lowered it.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        tap("Juego")

        // The queue was emptied in launchHome, so this is the timer started by the tile tap.
        val timer = shadowOf(host.app).nextStartedService
        assertEquals(CycleTimerService::class.java.name, timer.component?.className)
        assertEquals(game.packageName, timer.getStringExtra(CycleTimerService.EXTRA_PACKAGE))
        // The app itself is opened through an activity intent aimed at its package.
        assertEquals(game.packageName, shadowOf(activity).nextStartedActivity.`package`)
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(VolumeLimit.targetStep(max, 50), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun launchesAreRefusedWithAToastForEachReason() {
        val home = launchHome()
        // Each refusal reason is set up in turn; the first is the profile being active elsewhere.
        RemoteControlStore(host.app).isProfileActive = false
        tap("Juego")
        assertEquals("Mateo está usando otro dispositivo", ShadowToast.getTextOfLatestToast())

        RemoteControlStore(host.app).isProfileActive = true
        // Starting and finishing the turn with an empty list leaves the game resting, the second
        // reason.
        CycleSessionStore(host.app).apply { start(game); finishAndAdvance(emptyList()) }
        tap("Juego")
        assertEquals("Esta aplicación está descansando", ShadowToast.getTextOfLatestToast())

        val gone = AllowedApp("com.example.gone", "Borrada", 5)
        // The saved list now holds only an app whose package this test never installs, giving a
        // tile that cannot start, the third reason.
        AppSettingsStore(host.app).saveApps(listOf(gone))
        home.recreate()
        // Recreating the activity starts services again, so the queue is cleared before the
        // refused tap.
        shadowOf(host.app).clearStartedServices()
        tap("Borrada")
        assertEquals("La aplicación ya no está disponible", ShadowToast.getTextOfLatestToast())
        // A refused launch starts no timer and leaves no running session.
        assertNull(shadowOf(host.app).nextStartedService)
        assertFalse(CycleSessionStore(host.app).isRunning)
    }

    @Test
    fun turnWarnsThenEndsRestingTheAppAndTheHomeShowsTheCalmBridge() {
        // Device ownership and kiosk mode let the end of the turn suspend the app, and the volume
        // lock makes the service pin the stream.
        host.makeDeviceOwner()
        AppSettingsStore(host.app).apply { setKioskEnabled(true); setVolumeLocked(true) }
        // The volume starts at zero, so the pinned level shows the stream being raised, not only
        // lowered.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        CycleTimerService.start(host.app, game.packageName)
        // runServices lets the started CycleTimerService do its start-up work before the session
        // is read.
        host.runServices()
        val session = CycleSessionStore(host.app)
        assertTrue(session.isRunning)
        // Under a locked volume the stream is pinned at the app's cap, upwards too.
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertEquals(VolumeLimit.targetStep(max, 50), audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // At 61 s into the 180 s turn, about 119 s remain, which is past the two-minute warning.
        host.advance(61_000)
        assertEquals("⏳ Quedan 2 minutos para descansar", ShadowToast.getTextOfLatestToast())
        // After 161 s about 19 s remain, so the latest toast is the 30-second warning.
        host.advance(100_000)
        assertEquals("🌙 Falta muy poquito (30 segundos)", ShadowToast.getTextOfLatestToast())
        // The total of 191 s passes the 180 s turn, so the timer ends it.
        host.advance(30_000)

        assertFalse(session.isRunning)
        // The finished app is now resting, and as device owner the launcher has suspended its
        // package through the admin component.
        assertFalse(session.isAvailable(game))
        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        assertTrue(dpm.isPackageSuspended(ComponentName(host.app, PictoDeviceAdminReceiver::class.java), game.packageName))
        // Ending the turn reopens MainActivity, carrying the finished package as the calm-bridge
        // extra.
        val back = shadowOf(host.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        assertEquals(game.packageName, back.getStringExtra(CycleTimerService.EXTRA_CALM_BRIDGE_PACKAGE))

        // Building the activity from that intent shows the calm-bridge screen, which names the app
        // and speaks the same sentence.
        Robolectric.buildActivity(MainActivity::class.java, back).setup()
        compose.onNodeWithText("Juego terminó por ahora").assertExists()
        assertTrue(host.lastSpoken()!!.startsWith("Juego terminó por ahora"))
        // Listo returns to the home, where the tile now shows a resting label on a second line.
        compose.onNodeWithText("Listo").performClick()
        compose.onNodeWithText("Juego\nDescansando").assertExists()
    }

    @Test
    fun launcherComingToTheFrontPausesTheTurnKeepingItsTime() {
        val session = CycleSessionStore(host.app)
        session.start(game)
        // One of the three minutes is used before the home is launched.
        host.advance(60_000)
        // Launching the home brings the launcher to the front, which pauses the turn.
        launchHome()
        assertFalse(session.isRunning)
        // 180,000 minus the 60,000 used leaves 120,000 ms, with one second allowed for time spent
        // in setup.
        assertEquals(120_000.0, session.quotaMillis(game).toDouble(), 1_000.0)
    }

    @Test
    fun quotasComeBackWhenTheUsageWindowChanges() {
        val session = CycleSessionStore(host.app)
        session.start(game)
        // Finishing with the game's package in the list still leaves it unavailable until the
        // window changes.
        session.finishAndAdvance(listOf(game.packageName))
        assertFalse(session.isAvailable(game))
        // Moving a day ahead puts the clock in a different usage window, so syncWindow reports a
        // change and restores the quotas.
        assertTrue(session.syncWindow(System.currentTimeMillis() + 24 * 60 * 60_000L))
        // Every default window gives 7 minutes instead of minutesPerTurn.
        val perWindow = game.copy(minutesByWindow = UsageWindows.defaults.associate { it.id to 7 })
        // With 7 minutes for every window the quota is 7 × 60,000 = 420,000 ms, not the 180,000
        // from minutesPerTurn.
        assertEquals(7 * 60_000L, session.quotaMillis(perWindow))
        // A turn cut short after its window ended leaves the new window's quota whole.
        session.start(game)
        // Replacing the windows with one whole-day window (minutes 0 to 1440) means the running
        // turn's window is no longer current when the turn is cancelled.
        UsageWindowStore(host.app).save(listOf(UsageWindow("dia", "Día", 0, 1440)))
        session.cancelTurn()
        // The quota is therefore the full 3 × 60,000 = 180,000 ms.
        assertEquals(3 * 60_000L, session.quotaMillis(game))
    }
}
