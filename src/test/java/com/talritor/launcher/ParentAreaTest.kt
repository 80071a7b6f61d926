/*
 * Drives the adults' area behind its arithmetic gate: opening and refusing it, switching kiosk
 * mode with and without device ownership, kiosk state reapplied when the home resumes, and pairing
 * with a caregiver. openParentArea reads the shown question, computes the answer with mathAnswer
 * and types it in, so every test that needs the area goes through the gate first. Kiosk checks
 * read AppSettingsStore, the activity's lock-task flag and the stream volume. Pairing checks read
 * RemoteControlStore and the Firestore documents.
 */
package com.talritor.launcher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.google.firebase.firestore.FirebaseFirestore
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

@RunWith(RobolectricTestRunner::class)
class ParentAreaTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()
    private val game = AllowedApp("com.example.game", "Juego", 15)
    private val audio get() = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Before
    fun setUp() {
        UserProfileStore(host.app).save(UserProfile(spokenGreeting = false))
        host.allowApp(game)
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun answerGate(answer: String) {
        // The gate has a single text field, found by its set-text action.
        compose.onNode(hasSetTextAction()).performTextInput(answer)
        compose.onNodeWithText("Entrar").performClick()
    }

    private fun openParentArea() {
        compose.onNodeWithText("⚙ Adultos").performClick()
        // The question node is matched by substring because its full text changes each time; its
        // text pieces are joined into one string for mathAnswer.
        val question = compose.onNodeWithText("¿Cuánto es", substring = true).fetchSemanticsNode()
            .config.getOrNull(SemanticsProperties.Text)!!.joinToString { it.text }
        answerGate(mathAnswer(question).toString())
    }

    @Test
    fun gateRefusesAWrongAnswerAndOpensOnTheRightOne() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText("⚙ Adultos").performClick()
        // The test expects -1000 to be wrong for whatever question is shown.
        answerGate("-1000")
        // A wrong answer keeps the area closed and shows another question.
        compose.onNodeWithText("Respuesta incorrecta. Probá con esta otra.").assertExists()
        compose.onNodeWithText("Modo kiosco").assertDoesNotExist()
        // Volver leaves the gate, so openParentArea starts again from the Adultos button.
        compose.onNodeWithText("Volver").performClick()
        openParentArea()
        compose.onNodeWithText("Modo kiosco").assertExists()
    }

    @Test
    fun kioskStartsAsDeviceOwnerSavingTheVolumeAndStopRestoresIt() {
        host.makeDeviceOwner()
        // Volume 9 before kiosk is the level expected to be saved and later restored.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        openParentArea()

        // As device owner, switching kiosk on enables the setting, locks the task and records the
        // volume at that moment.
        tap("Modo kiosco")
        val settings = AppSettingsStore(host.app)
        assertTrue(settings.isKioskEnabled())
        assertTrue(shadowOf(activity).isLockTask)
        assertEquals(9, settings.volumeBeforeKiosk())

        // Lowering the volume during kiosk shows that switching off restores the saved 9 instead
        // of keeping 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0)
        tap("Modo kiosco")
        assertFalse(settings.isKioskEnabled())
        assertFalse(shadowOf(activity).isLockTask)
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun kioskWithoutDeviceOwnerShowsWhyAndStaysOff() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        openParentArea()
        tap("Modo kiosco")
        // Without device ownership, the area explains why and the setting stays off.
        compose.onNodeWithText("TalriTor todavía no es Device Owner").assertExists()
        assertFalse(AppSettingsStore(host.app).isKioskEnabled())
    }

    @Test
    fun resumingUnderKioskSuspendsRestingAppsLocksTheTaskAndEatsVolumeKeys() {
        host.makeDeviceOwner()
        AppSettingsStore(host.app).apply { setKioskEnabled(true); setVolumeLocked(true) }
        // Starting and finishing a turn leaves the game resting before the home is built.
        CycleSessionStore(host.app).apply { start(game); finishAndAdvance(emptyList()) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val dpm = host.app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // On resume under kiosk, the resting game's package is suspended through the admin
        // component and the task is locked.
        assertTrue(dpm.isPackageSuspended(ComponentName(host.app, PictoDeviceAdminReceiver::class.java), game.packageName))
        assertTrue(shadowOf(activity).isLockTask)
        // dispatchKeyEvent returns true, meaning the volume-up press was consumed while the volume
        // is locked.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    }

    @Test
    fun pairingCodeIsShownResumedAndClaimedByACaregiver() {
        val store = RemoteControlStore(host.app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        openParentArea()
        // Creating a code stores a pairing ticket in RemoteControlStore; its code is read back to
        // match it against the screen and Firestore.
        tap("Crear código")
        compose.onNodeWithText("Código disponible para vincular").assertExists()
        val code = store.currentPairingTicket()!!.code
        // Closing and reopening the area shows that the pending code is still offered.
        tap("Cerrar")

        openParentArea()
        compose.onNodeWithText("Código: $code").assertExists()
        val db = FirebaseFirestore.getInstance()
        // Setting caregiverUid on the code's document claims it; idle lets the launcher react.
        db.collection("pairingCodes").document(code).update(mapOf("caregiverUid" to "cuidador-1"))
        host.idle()

        compose.onNodeWithText("Móvil parental vinculado correctamente").assertExists()
        // After the claim, the local ticket is cleared, the caregiver is added to the device's
        // caregiverUids, and the code's document is deleted.
        assertNull(store.currentPairingTicket())
        assertEquals(listOf("cuidador-1"), db.collection("devices").document(store.deviceId).get().result.get("caregiverUids"))
        assertFalse(db.collection("pairingCodes").document(code).get().result.exists())
    }
}
