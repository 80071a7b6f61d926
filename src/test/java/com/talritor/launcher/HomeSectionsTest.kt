/*
 * Covers the home's secondary sections: family and professional cards, social stories, and the
 * weekly calendar. Each test saves data into its store, launches MainActivity with the spoken
 * greeting off, and then taps or queries Compose nodes by text or tag. Speech is read back through
 * TestHost, so each card or page is checked both for what it shows and for what it says.
 */
package com.talritor.launcher

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.talritor.launcher.model.AgendaEvent
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.Professional
import com.talritor.launcher.model.Routine
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HomeSectionsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val host = TestHost()

    /**
     * Forces spokenGreeting off on whatever profile is passed, so lastSpoken reflects only taps.
     */
    private fun launchQuietHome(profile: UserProfile = UserProfile()) {
        UserProfileStore(host.app).save(profile.copy(spokenGreeting = false))
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun familyAndEnabledProfessionalsAreCardsThatSpeak() {
        val photo = File(host.app.filesDir, "abuelo.png")
        // Writes a real 8 × 8 PNG into filesDir so the grandfather's photo URI points at a
        // decodable file.
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        FamilyStore(host.app).save(
            listOf(
                FamilyMember("abuela", "Abuela", "Rosa", emoji = "👵"),
                FamilyMember("abuelo", "Abuelo", "Tito", Uri.fromFile(photo).toString(), emoji = "👴")
            )
        )
        ProfessionalStore(host.app).save(
            listOf(Professional("ana", "Ana", "Fonoaudióloga"), Professional("luis", "Luis", "Dentista", enabled = false))
        )
        launchQuietHome()

        // Family cards show the relationship and then the name, and speak the same text.
        tap("Abuela Rosa")
        assertEquals("Abuela Rosa", host.lastSpoken())
        // Professional cards read as name, comma, role.
        tap("Ana, Fonoaudióloga")
        assertEquals("Ana, Fonoaudióloga", host.lastSpoken())
        // Luis is saved with enabled = false, so no card is shown for him.
        compose.onNodeWithText("Luis, Dentista").assertDoesNotExist()
        // A member with a photo shows it instead of the emoji.
        compose.onNodeWithText("Abuelo Tito").assertExists()
        compose.onNodeWithText("👴").assertDoesNotExist()
    }

    @Test
    fun storyPagesForwardAndBackSpeakingEachPage() {
        launchQuietHome()
        // Opening a story shows its first page title and speaks that page's text.
        tap("Voy a una consulta médica")
        compose.onNodeWithText("Hoy tengo una consulta").assertExists()
        assertEquals("Hoy voy a visitar a una persona que cuida mi salud.", host.lastSpoken())
        // Siguiente moves to page two and speaks it; Anterior returns to page one and speaks it
        // again.
        compose.onNodeWithText("Siguiente").performClick()
        compose.onNodeWithText("Voy acompañado").assertExists()
        assertEquals("Una persona de confianza va conmigo y puede ayudarme.", host.lastSpoken())
        compose.onNodeWithText("Anterior").performClick()
        compose.onNodeWithText("Hoy tengo una consulta").assertExists()
        assertEquals("Hoy voy a visitar a una persona que cuida mi salud.", host.lastSpoken())
        // Cerrar leaves the story and returns to the home's first layer.
        compose.onNodeWithText("Cerrar").performClick()
        compose.onNodeWithText("Elegí una opción").assertExists()
    }

    @Test
    fun calendarListsTheChosenDaysRoutinesAndEventsByStartTime() {
        // Only the lowest day bit is set; the test names it monday and selects Lun below.
        val monday = 0b0000001
        // Of the four routines, Natación is disabled and Solo martes uses a different day bit, so
        // only Escuela and Merienda belong on Monday.
        RoutineStore(host.app).save(
            listOf(
                Routine("merienda", "Merienda", "A merendar", "🥛", 15, 17, 0, monday),
                Routine("escuela", "Escuela", "A la escuela", "🎒", 15, 8, 0, monday),
                Routine("natacion", "Natación", "A nadar", "🏊", 15, 10, 0, monday, enabled = false),
                Routine("martes", "Solo martes", "Hoy es martes", "📘", 15, 9, 0, 0b0000010)
            )
        )
        ProfessionalStore(host.app).save(listOf(Professional("ana", "Ana", "Fonoaudióloga")))
        // The agenda event runs from 9:30 to 10:30 on the same day, is linked to Ana and adds a
        // place.
        AgendaStore(host.app).save(
            listOf(AgendaEvent("fono", "Fono", "🗣️", 9, 30, 10, 30, monday, professionalId = "ana", place = "Consultorio"))
        )
        launchQuietHome()
        tap("Lun")
        // The text pieces of each calendarEntry node are joined into one string per row.
        val entries = compose.onAllNodesWithTag("calendarEntry").fetchSemanticsNodes()
            .map { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text } }
        // Rows sort by start time, 08:00, 09:30 and 17:00, so the event falls between the two
        // routines. Its row adds the place and the professional's name, separated by middle dots.
        assertEquals(
            listOf("08:00  🎒 Escuela", "09:30  🗣️ Fono · Consultorio · Ana", "17:00  🥛 Merienda"),
            entries
        )
    }

    @Test
    fun calendarIsHiddenUnlessTheProfileShowsIt() {
        // With showWeeklyCalendar false, the calendar heading is absent.
        launchQuietHome(UserProfile(showWeeklyCalendar = false))
        compose.onNodeWithText("Mi semana").assertDoesNotExist()
    }
}
