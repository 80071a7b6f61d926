/*
 * Checks that each store writes its data and reads it back through a fresh instance. Broken JSON
 * must give that store's own fallback, and an invalid usage-window set must be refused.
 * setScaledUri must shrink images by halving and keep the previous image when a load fails.
 * Building a second store on the same context shows the values come from SharedPreferences, the
 * files spoiled below, and not from the first object's fields.
 */
package com.talritor.launcher

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import com.talritor.launcher.model.AgendaEvent
import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Professional
import com.talritor.launcher.model.Routine
import com.talritor.launcher.model.VisualStory
import com.talritor.launcher.model.VisualStoryPage
import com.talritor.launcher.model.starterFamily
import com.talritor.launcher.model.starterRoutines
import com.talritor.launcher.model.starterStories
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun appSettingsRoundTrip() {
        // The first app sets every optional field away from its default, so any field that is not
        // saved and read back breaks the equality.
        val apps = listOf(
            AllowedApp("a", "A", 20, 40, enabled = false, minutesByWindow = mapOf("tarde" to 5)),
            AllowedApp("b", "B", 10)
        )
        val store = AppSettingsStore(context)
        store.saveApps(apps)
        store.setKioskEnabled(true)
        store.setVolumeLocked(true)
        // A stored 0 must come back as 0, distinct from the null that clearVolumeBeforeKiosk
        // leaves.
        store.saveVolumeBeforeKiosk(0)
        store.setBlueLightFilterEnabled(true)
        store.setBlueLightStartHour(20)
        // An end hour below the start hour, 20 to 6, is stored as given.
        store.setBlueLightEndHour(6)
        store.setBlueLightWarmthPercent(60)

        val again = AppSettingsStore(context)
        assertEquals(apps, again.loadApps())
        assertTrue(again.isKioskEnabled())
        assertTrue(again.isVolumeLocked())
        assertEquals(0, again.volumeBeforeKiosk())
        assertTrue(again.isBlueLightFilterEnabled())
        assertEquals(listOf(20, 6, 60), listOf(again.getBlueLightStartHour(), again.getBlueLightEndHour(), again.getBlueLightWarmthPercent()))
        again.clearVolumeBeforeKiosk()
        assertNull(again.volumeBeforeKiosk())
    }

    @Test
    fun everyStoreRoundTrips() {
        // The second member leaves its optional fields at their defaults, so both filled and
        // default values must round-trip.
        val family = listOf(FamilyMember("f", "Tía", "Ana", "file:///foto.jpg", "🧑"), FamilyMember("g", "Primo", emoji = "🧒"))
        FamilyStore(context).save(family)
        assertEquals(family, FamilyStore(context).load())
        val professionals = listOf(Professional("p", "Ana", "Fono", "Consultorio", "🗣️", null, enabled = false))
        ProfessionalStore(context).save(professionals)
        assertEquals(professionals, ProfessionalStore(context).load())
        val routines = listOf(Routine("r", "R", "m", "🙂", 25, 9, 45, 0b0101010, enabled = false))
        RoutineStore(context).save(routines)
        assertEquals(routines, RoutineStore(context).load())
        val rules = mapOf("agua" to PictoAvailability("agua", false, 3, 60, 120, true))
        PictoAvailabilityStore(context).save(rules)
        assertEquals(rules, PictoAvailabilityStore(context).load())
        val windows = listOf(UsageWindow("dia", "Día", 0, 720), UsageWindow("noche", "Noche", 720, 1440))
        // save returns whether the set was accepted; these two windows cover 0 to 1440 and are
        // valid.
        assertTrue(UsageWindowStore(context).save(windows))
        assertEquals(windows, UsageWindowStore(context).load())
        val profile = UserProfile("Lucía", "2015-02-03", "🦊", "file:///p.jpg", "devices/x/profile/profile.jpg", false, false)
        UserProfileStore(context).save(profile)
        assertEquals(profile, UserProfileStore(context).load())
        val stories = listOf(VisualStory("s", "📖", "S", listOf(VisualStoryPage("p1", "🙂", "T", "M", "file:///i.jpg")), false))
        VisualStoryStore(context).save(stories)
        assertEquals(stories, VisualStoryStore(context).load())
        val events = listOf(AgendaEvent("e", "Fono", "🗣️", 9, 30, 10, 15, 0b0000101, "p", "Consultorio", false))
        AgendaStore(context).save(events)
        assertEquals(events, AgendaStore(context).load())
    }

    @Test
    fun storesFallBackOnBadJson() {
        // Writes a truncated JSON array under the key each store reads; commit finishes the write
        // before any store loads.
        fun spoil(file: String, key: String) =
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, "[{\"broken\":").commit()
        spoil("app_settings", "apps")
        spoil("family", "members")
        spoil("professionals", "items")
        spoil("routines", "items")
        spoil("picto_availability", "items")
        spoil("usage_windows", "items")
        spoil("user_profile", "profile")
        spoil("visual_stories", "stories")
        spoil("agenda", "items")

        // Each store has its own fallback. Apps, professionals, picto rules and agenda come back
        // empty, while family, routines, windows, profile and stories come back as their starter
        // or default values.
        assertEquals(emptyList<AllowedApp>(), AppSettingsStore(context).loadApps())
        assertEquals(starterFamily, FamilyStore(context).load())
        assertEquals(emptyList<Professional>(), ProfessionalStore(context).load())
        assertEquals(starterRoutines, RoutineStore(context).load())
        assertEquals(emptyMap<String, PictoAvailability>(), PictoAvailabilityStore(context).load())
        assertEquals(UsageWindows.defaults, UsageWindowStore(context).load())
        assertEquals(UserProfile(), UserProfileStore(context).load())
        assertEquals(starterStories, VisualStoryStore(context).load())
        assertEquals(emptyList<AgendaEvent>(), AgendaStore(context).load())
    }

    @Test
    fun usageWindowStoreRefusesAnInvalidSet() {
        // A lone 0 to 600 window leaves a gap, so save returns false and load still gives the
        // defaults.
        assertFalse(UsageWindowStore(context).save(listOf(UsageWindow("a", "A", 0, 600))))
        assertEquals(UsageWindows.defaults, UsageWindowStore(context).load())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun safeImageLoaderDownscalesByPowersOfTwoAndKeepsTheOldImageOnFailure() {
        val file = File(context.filesDir, "big.png")
        // A 2000×1500 PNG on disk, larger than the 640 limit passed below.
        file.outputStream().use { Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val view = ImageView(context)
        // Halving 2000×1500 gives 1000×750, then 500×375, the first size that fits within 640; no
        // scale other than a power of two is used.
        view.setScaledUri(Uri.fromFile(file).toString(), 640)
        val shown = (view.drawable as BitmapDrawable).bitmap
        assertEquals(listOf(500, 375), listOf(shown.width, shown.height))
        // The missing file cannot be decoded, so the view must keep the bitmap it already showed;
        // this call uses the default size.
        view.setScaledUri(Uri.fromFile(File(context.filesDir, "missing.png")).toString())
        assertEquals(shown, (view.drawable as BitmapDrawable).bitmap)
    }
}
