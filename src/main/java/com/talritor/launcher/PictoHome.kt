/*
 * The launcher's home: greeting, pictogram phrases, app tiles, family and professionals, visual
 * stories and the weekly calendar, plus what covers it for a while: a running routine, the calm
 * bridge after a turn, a routine warning, a story being read and the parent area behind its math
 * gate. Stores are read again whenever reloadKey changes, and at least once a minute.
 */
package com.talritor.launcher

import android.speech.tts.TextToSpeech
import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Pictogram
import com.talritor.launcher.model.Routine
import com.talritor.launcher.model.VisualStory
import com.talritor.launcher.model.starterPictoLayers
import com.talritor.launcher.model.starterPictograms
import kotlinx.coroutines.delay
import java.util.Calendar

/**
 * Applies a light Material scheme with a fixed primary and secondary colour. All other scheme
 * colours keep the lightColorScheme defaults.
 */
@Composable
fun PictoTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Color(0xFF2E6B5E), secondary = Color(0xFF8A5A00)),
        content = content
    )
}

/**
 * Shows exactly one full-screen view, picked in this order: running routine, calm bridge, routine
 * warning, parent area, math gate, open story, then the home column. timerReturnToken and
 * routineToken act only as change signals; their values carry no other meaning here. onSpeak must
 * return the TextToSpeech status code, because speakWhenReady retries until it gets SUCCESS.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PictoHome(
    onSpeak: (String) -> Int,
    onLaunchApp: (String) -> Unit,
    timerReturnToken: Int,
    routineToken: Int,
    routineWarning: RoutineWarning?,
    calmBridgeInfo: CalmBridgeData?,
    onDismissRoutineWarning: () -> Unit,
    onDismissCalmBridge: () -> Unit,
) {
    val context = LocalContext.current
    // reloadKey goes up on the minute ticker, on a timer return and when the parent area closes.
    // Every remember keyed on it, here and in the sections below, then reads its store again.
    var reloadKey by remember { mutableIntStateOf(0) }
    val profile = remember(reloadKey) { UserProfileStore(context).load() }
    val availability = remember(reloadKey) { PictoAvailabilityStore(context).load() }
    // layerId and greeted survive activity recreation. The phrase, the open story and the gate and
    // parent flags use plain remember and start over.
    var layerId by rememberSaveable { mutableStateOf(START_LAYER) }
    val phrase = remember { mutableStateListOf<Pictogram>() }
    var openStory by remember { mutableStateOf<VisualStory?>(null) }
    var gateOpen by remember { mutableStateOf(false) }
    var parentOpen by remember { mutableStateOf(false) }
    var runningRoutine by remember { mutableStateOf<Routine?>(null) }
    var greeted by rememberSaveable { mutableStateOf(false) }

    // greeted is set only after speakWhenReady returns. If the activity is recreated during the
    // retries, the effect is cancelled before that, and the greeting is tried again.
    LaunchedEffect(Unit) {
        if (!greeted && profile.spokenGreeting) speakWhenReady(onSpeak, "Hola, ${profile.preferredName}")
        greeted = true
    }
    // Schedules and resting marks follow the clock while the home is shown.
    LaunchedEffect(Unit) {
        // The loop has no exit of its own. It stops when the effect is cancelled at delay(), as
        // the home leaves composition.
        while (true) {
            delay(60_000L)
            reloadKey++
        }
    }
    // Each new routineToken reads the session again. If the session is running but its routineId
    // is not in RoutineStore, runningRoutine becomes null and the home shows instead.
    LaunchedEffect(routineToken) {
        val session = RoutineSessionStore(context)
        runningRoutine = if (session.isRunning()) {
            RoutineStore(context).load().firstOrNull { it.id == session.routineId }
        } else null
        // The routine message is spoken once per token change, not on each recomposition.
        runningRoutine?.let { speakWhenReady(onSpeak, it.message) }
    }
    LaunchedEffect(timerReturnToken) {
        // 0 is the starting value and never signals a return, so the first composition keeps the
        // restored layer.
        if (timerReturnToken == 0) return@LaunchedEffect
        // A return from a timed app resets navigation to the start layer, empties the phrase, and
        // closes any story, gate or parent area. It also forces every store to be read again.
        reloadKey++
        layerId = START_LAYER
        phrase.clear()
        openStory = null
        gateOpen = false
        parentOpen = false
    }

    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Local vals are needed because delegated vars such as runningRoutine and openStory can't
        // be smart-cast inside the when.
        val routine = runningRoutine
        // Read again for each warning, so a routine a caregiver has just added is found.
        val warned = remember(routineWarning) {
            routineWarning?.let { warning -> RoutineStore(context).load().firstOrNull { it.id == warning.routineId } }
        }
        val story = openStory
        // A higher branch hides the lower ones without clearing their flags. For example, a
        // warning over an open parent area brings the area back when dismissed, but it is
        // recomposed fresh and reconnects.
        when {
            routine != null -> RoutineScreen(routine)
            calmBridgeInfo != null -> CalmBridge(calmBridgeInfo, onSpeak, onDismissCalmBridge)
            // If the warning's routine id is not in RoutineStore, no warning screen appears and
            // onDismissRoutineWarning is not called, so routineWarning stays set.
            routineWarning != null && warned != null ->
                WarningScreen(routineWarning.minutes, warned, onSpeak, onDismissRoutineWarning)
            parentOpen -> ParentArea(onClose = { parentOpen = false; reloadKey++ })
            gateOpen -> MathGate(onPass = { gateOpen = false; parentOpen = true }, onCancel = { gateOpen = false })
            story != null -> StoryScreen(story, onSpeak, onClose = { openStory = null })
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (profile.photoUri != null) Photo(profile.photoUri) else Text(profile.avatar, fontSize = 44.sp)
                    Text(
                        "¡Hola, ${profile.preferredName}!",
                        style = MaterialTheme.typography.headlineMedium,
                        modifier = Modifier.weight(1f).padding(start = 12.dp)
                    )
                    // The settings button opens only the math gate. The parent area opens only
                    // through MathGate's onPass.
                    TextButton(onClick = { gateOpen = true }) { Text("⚙ Adultos") }
                }
                PhraseBar(phrase, onSpeak)
                // A saved layerId that starterPictoLayers no longer has falls back to the start
                // layer. getValue throws if START_LAYER itself is missing.
                val layer = starterPictoLayers[layerId] ?: starterPictoLayers.getValue(START_LAYER)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(layer.prompt, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                    OutlinedButton(onClick = { layerId = START_LAYER }) { Text("Inicio") }
                    Spacer(Modifier.width(8.dp))
                    Button(onClick = { layerId = EMERGENCY_LAYER }) { Text("🆘 Emergencia") }
                }
                FlowRow {
                    layer.choices.forEach { choice ->
                        PictoTile(choice.card, availability) {
                            if (choice.isWholeMessage) phrase.clear()
                            phrase.addAll(choice.parts)
                            if (choice.speaksInstead) onSpeak(phrase.spokenText())
                            layerId = choice.nextLayerId?.takeIf(starterPictoLayers::containsKey) ?: START_LAYER
                        }
                    }
                }
                // groupBy keeps the order in which categories first appear, and the list order of
                // pictograms inside each category.
                starterPictograms.groupBy { it.category }.forEach { (category, pictograms) ->
                    SectionTitle(category)
                    FlowRow { pictograms.forEach { picto -> PictoTile(picto, availability) { phrase.add(picto) } } }
                }
                AppTiles(reloadKey, onLaunchApp)
                PeopleSection(reloadKey, onSpeak)
                // A story with no pages still gets a tile, but tapping it does nothing. This check
                // is what keeps StoryScreen from indexing an empty page list.
                val stories = remember(reloadKey) { VisualStoryStore(context).load().filter { it.enabled } }
                if (stories.isNotEmpty()) {
                    SectionTitle("Historias")
                    FlowRow {
                        stories.forEach { item ->
                            Tile(item.emoji, item.title) { if (item.pages.isNotEmpty()) openStory = item }
                        }
                    }
                }
                if (profile.showWeeklyCalendar) WeeklyCalendar(reloadKey)
            }
        }
    }
}

private const val START_LAYER = "inicio"
private const val EMERGENCY_LAYER = "emergencia"

/**
 * Speech uses each pictogram's spokenText, which can differ from the emoji and label that
 * PhraseBar shows.
 */
private fun List<Pictogram>.spokenText() = joinToString(" ") { it.spokenText }

/** speak() fails until the speech engine is ready, so a text spoken on its own is tried again. */
private suspend fun speakWhenReady(onSpeak: (String) -> Int, text: String) {
    // Up to 10 tries, 500 ms apart, about 5 s in all. If every try fails, the text is dropped
    // without notice.
    repeat(10) {
        if (onSpeak(text) == TextToSpeech.SUCCESS) return
        delay(500L)
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

@Composable
private fun Photo(uri: String) {
    // The ImageView is created once. update runs on recomposition with the current uri.
    AndroidView(
        factory = { ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } },
        update = { it.setScaledUri(uri) },
        modifier = Modifier.size(64.dp)
    )
}

@Composable
private fun Tile(emoji: String, label: String, photoUri: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.padding(4.dp).width(120.dp).alpha(if (enabled) 1f else 0.4f)
    ) {
        Column(Modifier.fillMaxWidth().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            if (photoUri != null) Photo(photoUri) else Text(emoji, fontSize = 40.sp)
            Text(label, textAlign = TextAlign.Center)
        }
    }
}

/** Outside its schedule a pictogram is hidden, or shown and not tappable. */
@Composable
private fun PictoTile(picto: Pictogram, availability: Map<String, PictoAvailability>, onClick: () -> Unit) {
    // A pictogram with no availability rule is always available. When a rule says no,
    // hideOutsideSchedule chooses between leaving the tile out and showing it disabled.
    val rule = availability[picto.id]
    val available = rule == null || PictoAvailabilityRules.isAvailable(rule)
    if (!available && rule?.hideOutsideSchedule == true) return
    Tile(picto.emoji, picto.label, enabled = available, onClick = onClick)
}

@Composable
private fun PhraseBar(phrase: MutableList<Pictogram>, onSpeak: (String) -> Int) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                phrase.joinToString(" ") { "${it.emoji} ${it.label}" }.ifEmpty { "Tocá los pictogramas" },
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            Button(onClick = { if (phrase.isNotEmpty()) onSpeak(phrase.spokenText()) }) { Text("🔊 Hablar") }
            Spacer(Modifier.width(8.dp))
            OutlinedButton(onClick = { phrase.clear() }) { Text("Borrar") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppTiles(reloadKey: Int, onLaunchApp: (String) -> Unit) {
    val context = LocalContext.current
    // Disabled apps are left out. With none left, the whole section, title included, is skipped.
    val apps = remember(reloadKey) { AppSettingsStore(context).loadApps().filter { it.enabled } }
    if (apps.isEmpty()) return
    // resting holds the package names CycleSessionStore reports as unavailable. It is rebuilt on
    // each reload, so the marks follow the minute ticker.
    val resting = remember(reloadKey, apps) {
        val session = CycleSessionStore(context)
        apps.filterNot(session::isAvailable).map { it.packageName }.toSet()
    }
    SectionTitle("Aplicaciones")
    FlowRow {
        apps.forEach { app ->
            val rests = app.packageName in resting
            // A resting app only changes its icon and adds a second label line. The tap still
            // calls onLaunchApp, which decides what happens.
            Tile(if (rests) "😴" else "▶️", if (rests) "${app.label}\nDescansando" else app.label) {
                onLaunchApp(app.packageName)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PeopleSection(reloadKey: Int, onSpeak: (String) -> Int) {
    val context = LocalContext.current
    // Every family member is listed, but only enabled professionals are. If both lists are empty,
    // the section is omitted.
    val family = remember(reloadKey) { FamilyStore(context).load() }
    val professionals = remember(reloadKey) { ProfessionalStore(context).load().filter { it.enabled } }
    if (family.isEmpty() && professionals.isEmpty()) return
    SectionTitle("Familia y profesionales")
    FlowRow {
        family.forEach { member ->
            val text = listOf(member.relationship, member.name).filter(String::isNotBlank).joinToString(" ")
            Tile(member.emoji, text, member.photoUri) { onSpeak(text) }
        }
        professionals.forEach { item ->
            val text = listOf(item.name, item.specialty).filter(String::isNotBlank).joinToString(", ")
            Tile(item.emoji, text, item.photoUri) { onSpeak(text) }
        }
    }
}

@Composable
private fun StoryScreen(story: VisualStory, onSpeak: (String) -> Int, onClose: () -> Unit) {
    // The page index is remembered per story, so opening another story starts at page 0. This
    // needs story.pages to be non-empty, which the home tile checks.
    var index by remember(story) { mutableIntStateOf(0) }
    val page = story.pages[index]
    // Keyed on story and index, so each page is spoken when it appears. Paging quickly cancels the
    // pending retries for the previous page.
    LaunchedEffect(story, index) { speakWhenReady(onSpeak, page.message) }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(story.title, style = MaterialTheme.typography.titleLarge)
        if (page.imageUri != null) Photo(page.imageUri) else Text(page.emoji, fontSize = 72.sp)
        Text(page.title, style = MaterialTheme.typography.headlineSmall)
        Text(page.message, textAlign = TextAlign.Center)
        Text("${index + 1} / ${story.pages.size}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons are disabled at each end, which keeps index within 0..lastIndex for the
            // pages lookup.
            OutlinedButton(onClick = { index-- }, enabled = index > 0) { Text("Anterior") }
            Button(onClick = { index++ }, enabled = index < story.pages.lastIndex) { Text("Siguiente") }
            TextButton(onClick = onClose) { Text("Cerrar") }
        }
    }
}

@Composable
private fun WeeklyCalendar(reloadKey: Int) {
    val context = LocalContext.current
    // Routines are filtered by enabled below; agenda events are filtered at load. All three lists
    // reload with reloadKey.
    val routines = remember(reloadKey) { RoutineStore(context).load() }
    val events = remember(reloadKey) { AgendaStore(context).load().filter { it.enabled } }
    val professionals = remember(reloadKey) { ProfessionalStore(context).load() }
    // Monday is 0, as bit 0 of every daysMask.
    var day by remember { mutableIntStateOf((Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7) }
    SectionTitle("Mi semana")
    Row {
        DAY_NAMES.forEachIndexed { index, name ->
            FilterChip(selected = day == index, onClick = { day = index }, label = { Text(name) },
                modifier = Modifier.padding(end = 4.dp))
        }
    }
    // The infix "and" binds tighter than "!=", so this tests the day's bit. For example, Wednesday
    // is day 2 and needs bit value 4. Each entry is keyed by its minute of day, so 08:30 becomes
    // 510.
    val entries = routines.filter { it.enabled && it.daysMask and (1 shl day) != 0 }
        .map { it.startHour * 60 + it.startMinute to "${it.emoji} ${it.title}" } +
        events.filter { it.daysMask and (1 shl day) != 0 }.map { event ->
            val who = professionals.firstOrNull { it.id == event.professionalId }?.name
            // An event line joins its title, its place when not blank, and the professional's name
            // when one matches professionalId, separated by " · ".
            event.startHour * 60 + event.startMinute to
                listOfNotNull("${event.emoji} ${event.title}", event.place.ifBlank { null }, who).joinToString(" · ")
        }
    if (entries.isEmpty()) Text("Nada para este día")
    // sortedBy is stable, so at the same minute routines stay ahead of events. Minute 510 prints
    // as "08:30".
    entries.sortedBy { it.first }.forEach { (minute, text) ->
        Text("%02d:%02d  %s".format(minute / 60, minute % 60, text), Modifier.testTag("calendarEntry"))
    }
}

private val DAY_NAMES = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")

@Composable
private fun CenteredMessage(emoji: String, title: String, message: String, content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color(0xFFE8F1EE)).padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically)
    ) {
        Text(emoji, fontSize = 80.sp)
        Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
        Text(message, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        content()
    }
}

@Composable
private fun RoutineScreen(routine: Routine) {
    val context = LocalContext.current
    // The remaining time is read again from RoutineSessionStore every second instead of being
    // counted down locally, so it follows the stored session. Once it reaches 0 the loop stops,
    // and the screen shows 00:00 until routineToken changes.
    var remaining by remember(routine) { mutableLongStateOf(RoutineSessionStore(context).remainingMillis()) }
    LaunchedEffect(routine) {
        while (remaining > 0L) {
            delay(1_000L)
            remaining = RoutineSessionStore(context).remainingMillis()
        }
    }
    // Division truncates, so 1999 ms shows 00:01 and 125000 ms shows 02:05.
    val seconds = remaining / 1000L
    CenteredMessage(routine.emoji, routine.title, routine.message) {
        Text("Quedan %02d:%02d".format(seconds / 60, seconds % 60), style = MaterialTheme.typography.displaySmall)
    }
}

@Composable
private fun CalmBridge(info: CalmBridgeData, onSpeak: (String) -> Int, onDismiss: () -> Unit) {
    // The spoken text matches the title and message shown. It is spoken again only when a new info
    // value arrives.
    val message = "${info.appName} terminó por ahora. Descansamos un ratito y después elegimos otra cosa."
    LaunchedEffect(info) { speakWhenReady(onSpeak, message) }
    CenteredMessage("🌙", "${info.appName} terminó por ahora", "Descansamos un ratito y después elegimos otra cosa.") {
        Button(onClick = onDismiss) { Text("Listo") }
    }
}

@Composable
private fun WarningScreen(minutes: Int, routine: Routine, onSpeak: (String) -> Int, onDismiss: () -> Unit) {
    // The word is singular only for exactly 1, as in "En 1 minuto". Any other count, 0 included,
    // uses the plural.
    val title = "En $minutes ${if (minutes == 1) "minuto" else "minutos"}: ${routine.title}"
    LaunchedEffect(routine, minutes) { speakWhenReady(onSpeak, "$title. ${routine.message}") }
    CenteredMessage(routine.emoji, title, routine.message) {
        Button(onClick = onDismiss) { Text("Entendido") }
    }
}

@Composable
private fun MathGate(onPass: () -> Unit, onCancel: () -> Unit) {
    var question by remember { mutableStateOf(MathChallenge.create().first()) }
    var answer by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    CenteredMessage("🔒", "Área de adultos", "¿Cuánto es ${question.text}?") {
        OutlinedTextField(
            value = answer,
            onValueChange = { answer = it },
            label = { Text("Respuesta") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        if (wrong) Text("Respuesta incorrecta. Probá con esta otra.", color = MaterialTheme.colorScheme.error)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The answer is trimmed and parsed as an int. A non-number or a wrong value shows the
            // error, empties the field and swaps in a new question, so the same one can't be
            // retried.
            Button(onClick = {
                if (answer.trim().toIntOrNull() == question.answer) onPass()
                else {
                    wrong = true
                    answer = ""
                    question = MathChallenge.create().first()
                }
            }) { Text("Entrar") }
            TextButton(onClick = onCancel) { Text("Volver") }
        }
    }
}

@Composable
private fun ParentArea(onClose: () -> Unit) {
    // The cast throws unless the composition's context is MainActivity, which KioskController
    // needs.
    val activity = LocalContext.current as MainActivity
    val settings = remember { AppSettingsStore(activity) }
    val store = remember { RemoteControlStore(activity) }
    // The gateway is remembered, so the DisposableEffect keyed on it connects once per visit to
    // the parent area.
    val gateway = remember { FirebaseRemoteGateway(store) }
    var kioskOn by remember { mutableStateOf(settings.isKioskEnabled()) }
    var kioskError by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var cloud by remember { mutableStateOf(RemoteCloudStatus()) }
    var deviceName by remember { mutableStateOf(store.deviceName) }
    var ticket by remember { mutableStateOf(store.currentPairingTicket()) }
    var pairingMessage by remember { mutableStateOf<String?>(null) }
    // Any pairing update shows its message. The code on screen disappears once the store no longer
    // holds a ticket.
    val onPairing: (String) -> Unit = { message ->
        pairingMessage = message
        if (store.currentPairingTicket() == null) ticket = null
    }

    DisposableEffect(gateway) {
        // resumed makes only the first status callback resume a saved ticket. Later status updates
        // just refresh cloud.
        var resumed = false
        gateway.connect { status ->
            cloud = status
            // A ticket still valid from an earlier visit is watched again once connected.
            if (!resumed) ticket?.let { gateway.resumePairingTicket(it, onPairing) }
            resumed = true
        }
        // Leaving the area detaches the gateway listener, so no more status callbacks reach this
        // state.
        onDispose { gateway.disconnectListener() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Área de adultos", style = MaterialTheme.typography.headlineMedium)
        Row(
            Modifier.fillMaxWidth().toggleable(value = kioskOn, onValueChange = { wanted ->
                kioskError = runCatching {
                    val controller = KioskController(activity)
                    if (wanted) {
                        controller.start(settings.loadApps().filter { it.enabled }.map { it.packageName }, settings.isVolumeLocked())
                    } else controller.stop()
                }.exceptionOrNull()?.let { it.message ?: "No se pudo cambiar el modo kiosco" }
                kioskOn = settings.isKioskEnabled()
            }),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Modo kiosco", Modifier.weight(1f))
            // With onCheckedChange null, the switch only displays the state. The toggleable row
            // handles every tap.
            Switch(checked = kioskOn, onCheckedChange = null)
        }
        kioskError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The notice stays on screen until the parent area closes.
        OutlinedButton(onClick = {
            CycleSessionStore(activity).resetCurrentWindow()
            notice = "Tiempos de esta franja reiniciados"
        }) { Text("Reiniciar tiempos") }
        notice?.let { Text(it) }

        SectionTitle("Nube")
        Text(cloud.message)
        Text("Cuidadores vinculados: ${cloud.caregiverCount}")
        Text("Cambios publicados: ${cloud.publishedChanges} · Duplicados evitados: ${cloud.avoidedDuplicates}")
        Text("Órdenes aplicadas: ${cloud.appliedCommands} · Rechazadas: ${cloud.rejectedCommands}")
        OutlinedTextField(value = deviceName, onValueChange = { deviceName = it }, label = { Text("Nombre del dispositivo") })
        // The name is saved locally first, then the gateway is asked to publish it. The status it
        // returns replaces the cloud panel.
        Button(onClick = {
            store.setDeviceName(deviceName)
            gateway.updateDeviceName { cloud = it }
        }) { Text("Guardar nombre") }

        SectionTitle("Vincular móvil parental")
        val current = ticket
        if (current == null) {
            // The new ticket is stored and shown before it is published, so the code is visible
            // while publishing runs. onPairing reports the result.
            Button(onClick = {
                val created = store.createPairingTicket()
                ticket = created
                gateway.publishPairingTicket(created, onPairing)
            }) { Text("Crear código") }
        } else {
            Text("Código: ${current.code}", style = MaterialTheme.typography.headlineSmall)
            // Cancelling tells the gateway, removes the stored ticket and clears both the code and
            // the message on screen.
            OutlinedButton(onClick = {
                gateway.cancelPairing(current)
                store.clearPairingTicket()
                ticket = null
                pairingMessage = null
            }) { Text("Cancelar") }
        }
        pairingMessage?.let { Text(it) }
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
            // onClose from PictoHome also increments reloadKey, so the home reads again any stores
            // changed here.
            Button(onClick = onClose) { Text("Cerrar") }
        }
    }
}
