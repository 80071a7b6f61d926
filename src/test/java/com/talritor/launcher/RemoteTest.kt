/*
 * Tests the remote-control service against Firestore and Firebase Auth: sign-in and device
 * registration, the profile lease, and each command type. startService starts RemoteControlService
 * and runs it. command writes a document with status pending under the device's commands
 * collection and runs services again, so the service has processed it before the test reads its
 * status. Results are checked in the local stores, in the device document the service republishes,
 * and in the status and error fields written back onto each command.
 */
package com.talritor.launcher

import android.app.AlarmManager
import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.Routine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class RemoteTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()
    /**
     * A shared Firestore handle, used both to seed documents and to read what the service wrote.
     */
    private val db = FirebaseFirestore.getInstance()
    /**
     * Lazy, so the store is built against host.app only when a test first touches it.
     */
    private val store by lazy { RemoteControlStore(host.app) }
    private val game = AllowedApp("com.example.game", "Juego", 15)

    /**
     * The device document is keyed by the id that RemoteControlStore holds.
     */
    private fun device() = db.collection("devices").document(store.deviceId)

    private fun startService() {
        RemoteControlService.start(host.app)
        host.runServices()
    }

    /** A caregiver's command, written as the gateway reads them. */
    private fun command(id: String, fields: Map<String, Any?>): DocumentReference {
        val ref = device().collection("commands").document(id)
        // Every command gets status pending; the tests read it back as applied, rejected or still
        // pending.
        ref.set(fields + ("status" to "pending"))
        host.runServices()
        return ref
    }

    /**
     * get().result reads the task's result directly, so it is only valid once the task has
     * completed.
     */
    private fun DocumentReference.field(name: String) = get().result.get(name)

    @Test
    fun serviceSignsInRegistersTheDeviceHoldsTheLeaseAndPublishesEveryChannel() {
        startService()
        // After sign-in, the device document holds this user's uid as deviceUid, a default name
        // and one field per published channel.
        val data = device().get().result.data!!
        assertEquals(FirebaseAuth.getInstance().currentUser!!.uid, data["deviceUid"])
        assertEquals("Dispositivo TalriTor", data["name"])
        listOf("deviceStatus", "apps", "pictograms", "family", "professionals", "routines", "usageWindows", "userProfile", "agendaEvents")
            .forEach { assertTrue(it, it in data) }
        // The pictograms channel lists board entries by id, including ones reached through layers
        // such as pizza and dolor_mucho.
        val pictograms = (data["pictograms"] as List<*>).map { (it as Map<*, *>)["id"] }
        assertTrue(pictograms.containsAll(listOf("yo", "pizza", "dolor_mucho")))
        // Holding the lease writes this device's id into the profile's activeDeviceId and marks
        // the profile active locally.
        assertEquals(store.deviceId, db.collection("profiles").document(store.profileId).field("activeDeviceId"))
        assertTrue(store.isProfileActive)
    }

    @Test
    fun leaseHeldByAnotherDeviceRefusesLaunches() {
        // Another device holds a lease that runs 300,000 ms, five minutes, past now.
        db.collection("profiles").document(store.profileId).set(
            mapOf("activeDeviceId" to "otra-tablet", "activeUntil" to Timestamp(Date(System.currentTimeMillis() + 300_000L)))
        )
        host.allowApp(game)
        startService()
        // The lease is still valid, so this device does not take it and the profile is inactive
        // here.
        assertFalse(store.isProfileActive)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The launch is refused with the other-device toast.
        compose.onNodeWithText("Juego").performScrollTo().performClick()
        assertEquals("Mateo está usando otro dispositivo", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pauseNowPausesTheTurnAndOpensTheLauncherWhileUnknownActionsWait() {
        host.makeDeviceOwner()
        AppSettingsStore(host.app).saveApps(listOf(game))
        // A turn is already running before the service starts, so pauseNow has something to pause.
        val session = CycleSessionStore(host.app).apply { start(game) }
        startService()

        val pause = command("pausa", mapOf("type" to "pauseNow"))
        assertFalse(session.isRunning)
        // The launcher is brought up with pause_now as the remote action extra.
        assertEquals("pause_now", shadowOf(host.app).nextStartedActivity.getStringExtra(RemoteControlService.EXTRA_REMOTE_ACTION))
        assertEquals("applied", pause.field("status"))

        val unknown = command("reinicio", mapOf("type" to "rebootNow"))
        // An unknown command type is left pending rather than applied or rejected.
        assertEquals("pending", unknown.field("status"))
    }

    @Test
    fun blueLightCommandStoresItsSettingsAndTheFilterFollows() {
        startService()
        // Using the current hour and the next one keeps now inside the filter's hours, so the
        // filter should start. (hour + 1) % 24 turns 23 into 0.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val ref = command(
            "luz",
            mapOf("type" to "replaceBlueLightConfiguration", "enabled" to true, "startHour" to hour, "endHour" to (hour + 1) % 24, "warmthPercent" to 50)
        )
        val settings = AppSettingsStore(host.app)
        assertTrue(settings.isBlueLightFilterEnabled())
        assertEquals(hour, settings.getBlueLightStartHour())
        assertEquals(50, settings.getBlueLightWarmthPercent())
        assertTrue(BlueLightFilterService.isActive())
        assertEquals("applied", ref.field("status"))
    }

    @Test
    fun appConfigurationKeepsInstalledAppsAndRejectsOneWithNoEnabledApp() {
        host.installApp(game.packageName, game.label)
        startService()
        // The first entry's package is installed; the second's is not.
        val accepted = command(
            "apps",
            mapOf(
                "type" to "replaceAppConfiguration",
                "apps" to listOf(
                    mapOf("packageName" to game.packageName, "label" to "Otro nombre", "enabled" to true, "minutesPerTurn" to 20),
                    mapOf("packageName" to "com.example.missing", "enabled" to true)
                ),
                "volumeLocked" to true
            )
        )
        val settings = AppSettingsStore(host.app)
        // Only the installed app is kept. It has its installed label Juego rather than the sent
        // one, and the sent 20 minutes.
        assertEquals(listOf(AllowedApp(game.packageName, "Juego", 20, enabled = true)), settings.loadApps())
        assertTrue(settings.isVolumeLocked())
        assertEquals("applied", accepted.field("status"))

        // A list whose only app is disabled is rejected with an error message.
        val rejected = command(
            "ninguna",
            mapOf("type" to "replaceAppConfiguration", "apps" to listOf(mapOf("packageName" to game.packageName, "enabled" to false)))
        )
        assertEquals("rejected", rejected.field("status"))
        assertEquals("Debe quedar al menos una aplicación habilitada", rejected.field("error"))
        // The earlier configuration stays in place after the rejection.
        assertTrue(settings.loadApps().single().enabled)
    }

    @Test
    fun routineConfigurationIsSavedAndItsAlarmsSet() {
        startService()
        val ref = command(
            "rutinas",
            mapOf(
                "type" to "replaceRoutineConfiguration",
                "routines" to listOf(mapOf("id" to "paseo", "title" to "Paseo", "message" to "Salimos", "durationMinutes" to 20, "startHour" to 10, "startMinute" to 15))
            )
        )
        // A routine sent without an emoji gets 🗓️, and its days are left at the default.
        assertEquals(listOf(Routine("paseo", "Paseo", "Salimos", "🗓️", 20, 10, 15)), RoutineStore(host.app).load())
        val alarms = shadowOf(host.app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        assertTrue(alarms.any { shadowOf(it.operation).savedIntent.getStringExtra("routine_id") == "paseo" })
        assertEquals("applied", ref.field("status"))
        // The saved routines are also republished on the device document.
        assertEquals("paseo", ((device().field("routines") as List<*>).single() as Map<*, *>)["id"])
    }

    @Test
    fun usageWindowsWithAGapAreRejected() {
        startService()
        // The windows cover 0 to 600 and 700 to 1440, leaving 600 to 700 uncovered, so the command
        // is rejected.
        val ref = command(
            "franjas",
            mapOf(
                "type" to "replaceUsageWindowConfiguration",
                "usageWindows" to listOf(
                    mapOf("id" to "dia", "name" to "Día", "startMinute" to 0, "endMinute" to 600),
                    mapOf("id" to "noche", "name" to "Noche", "startMinute" to 700, "endMinute" to 1440)
                )
            )
        )
        assertEquals("rejected", ref.field("status"))
        // The stored windows remain the defaults.
        assertEquals(UsageWindows.defaults, UsageWindowStore(host.app).load())
    }

    @Test
    fun familyPhotoIsDownloadedFromStorage() {
        val bucket = Files.createTempDirectory("storage").toFile()
        // The test writes the photo under this directory, at the same path the command sends, and
        // expects the service to read it from there.
        System.setProperty("talritor.storage.dir", bucket.path)
        val path = "devices/${store.deviceId}/family/abuela.jpg"
        File(bucket, path).apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        startService()

        val ref = command(
            "familia",
            mapOf(
                "type" to "replaceFamilyConfiguration",
                "family" to listOf(mapOf("id" to "abuela", "relationship" to "Abuela", "name" to "Rosa", "emoji" to "👵", "photoPath" to path))
            )
        )
        val member = FamilyStore(host.app).load().single()
        val local = File(host.app.filesDir, "remote_family/abuela.jpg")
        // The downloaded photo is stored as remote_family/abuela.jpg in filesDir, and the member's
        // photoUri points to that file.
        assertEquals(Uri.fromFile(local).toString(), member.photoUri)
        assertEquals(listOf<Byte>(1, 2, 3), local.readBytes().toList())
        assertEquals("applied", ref.field("status"))
    }

    @Test
    fun pictogramProfessionalProfileAndAgendaCommandsAreSaved() {
        startService()
        // Four commands with minimal fields are sent in sequence, and each is processed before the
        // next is written.
        command("pictos", mapOf("type" to "replacePictoConfiguration", "pictograms" to listOf(mapOf("id" to "agua", "enabled" to false))))
        command("profesionales", mapOf("type" to "replaceProfessionalConfiguration", "professionals" to listOf(mapOf("id" to "ana", "name" to "Ana"))))
        command("perfil", mapOf("type" to "replaceUserProfile", "profile" to mapOf("preferredName" to "Lucía", "showWeeklyCalendar" to false)))
        command("agenda", mapOf("type" to "replaceAgendaConfiguration", "agendaEvents" to listOf(mapOf("id" to "fono", "title" to "Fono"))))

        // Each command ends up in its own store: the agua availability, the professional, the
        // profile fields and the agenda event.
        assertFalse(PictoAvailabilityStore(host.app).load().getValue("agua").enabled)
        assertEquals("Ana", ProfessionalStore(host.app).load().single().name)
        assertEquals("Lucía", UserProfileStore(host.app).load().preferredName)
        assertFalse(UserProfileStore(host.app).load().showWeeklyCalendar)
        assertEquals("Fono", AgendaStore(host.app).load().single().title)
    }
}
