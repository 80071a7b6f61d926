/*
 * Serves as the launcher's home screen: it starts the remote control service and schedules stored
 * routines, then draws PictoHome in Compose with callbacks for speech and for opening apps. Launch
 * intents, whether first (onCreate) or later (onNewIntent), are turned into Compose state: counter
 * tokens are bumped, or warning and calm-bridge objects are set, and the one-shot extras are then
 * removed. Each resume pauses a running cycle session and, when kiosk mode is on and the app is
 * device owner, resyncs suspension and policy and enters lock task. Opening an app passes through
 * profile, availability and volume checks before the timer service starts. Volume keys are
 * swallowed while volume is locked.
 */
package com.talritor.launcher

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.Locale

class MainActivity : ComponentActivity(),
    TextToSpeech.OnInitListener {
    private lateinit var tts: TextToSpeech
    /**
     * Both tokens work as event counters backed by Compose state: only a change in value matters
     * to PictoHome, which recomposes when it sees one, so adding 2 in one pass has the same effect
     * as adding 1.
     */
    private var timerReturnToken by mutableIntStateOf(0)
    private var routineToken by mutableIntStateOf(0)
    private var routineWarning by mutableStateOf<RoutineWarning?>(null)
    private var calmBridgeInfo by mutableStateOf<CalmBridgeData?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RemoteControlService.start(this)
        RoutineScheduler.scheduleAll(this, RoutineStore(this).load())
        tts = TextToSpeech(this, this)
        if (intent.getBooleanExtra(CycleTimerService.EXTRA_RETURN_FROM_TIMER, false)) {
            timerReturnToken++
        }
        // Unlike onNewIntent, a cold start also shows the routine when a routine session is
        // already running, even without the extra. If both this and the finished extra are
        // present, the token goes up by 2.
        if (intent.getBooleanExtra(RoutineTimerService.EXTRA_SHOW_ROUTINE, false) ||
            RoutineSessionStore(this).isRunning()
        ) {
            routineToken++
        }
        if (intent.getBooleanExtra(RoutineTimerService.EXTRA_ROUTINE_FINISHED, false)) {
            routineToken++
        }
        consumeRoutineWarning(intent)
        consumeCalmBridge(intent)

        setContent {
            PictoTheme {
                PictoHome(
                    onSpeak = ::speak,
                    onLaunchApp = ::launchPackage,
                    timerReturnToken = timerReturnToken,
                    routineToken = routineToken,
                    routineWarning = routineWarning,
                    calmBridgeInfo = calmBridgeInfo,
                    onDismissRoutineWarning = { routineWarning = null },
                    onDismissCalmBridge = { calmBridgeInfo = null }
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later calls to getIntent see this new one and not the
        // launch intent.
        setIntent(intent)
        if (intent.getBooleanExtra(CycleTimerService.EXTRA_RETURN_FROM_TIMER, false)) {
            timerReturnToken++
        }
        if (intent.getBooleanExtra(RoutineTimerService.EXTRA_SHOW_ROUTINE, false) ||
            intent.getBooleanExtra(RoutineTimerService.EXTRA_ROUTINE_FINISHED, false)
        ) {
            routineToken++
        }
        consumeRoutineWarning(intent)
        consumeCalmBridge(intent)
    }

    /**
     * Fires only for a return from the timer and only when a package is given. A missing app name
     * falls back to a default label, but a missing package leaves calmBridgeInfo unchanged.
     */
    private fun consumeCalmBridge(intent: Intent) {
        if (intent.getBooleanExtra(CycleTimerService.EXTRA_RETURN_FROM_TIMER, false)) {
            val pkg = intent.getStringExtra(CycleTimerService.EXTRA_CALM_BRIDGE_PACKAGE)
            val name = intent.getStringExtra(CycleTimerService.EXTRA_CALM_BRIDGE_APP_NAME) ?: "La aplicación"
            if (pkg != null) {
                calmBridgeInfo = CalmBridgeData(pkg, name)
                // The extras are removed once consumed, so a second read of this same Intent
                // object does not raise the bridge again.
                intent.removeExtra(CycleTimerService.EXTRA_CALM_BRIDGE_PACKAGE)
                intent.removeExtra(CycleTimerService.EXTRA_CALM_BRIDGE_APP_NAME)
            }
        }
    }

    private fun consumeRoutineWarning(intent: Intent) {
        // With no routine id the intent carries no warning and nothing changes. When the minutes
        // extra is absent it defaults to 1.
        val id = intent.getStringExtra(RoutineAlarmReceiver.EXTRA_WARNING_ROUTINE_ID) ?: return
        routineWarning = RoutineWarning(
            routineId = id,
            minutes = intent.getIntExtra(RoutineAlarmReceiver.EXTRA_WARNING_MINUTES, 1)
        )
        intent.removeExtra(RoutineAlarmReceiver.EXTRA_WARNING_ROUTINE_ID)
        intent.removeExtra(RoutineAlarmReceiver.EXTRA_WARNING_MINUTES)
    }

    override fun onResume() {
        super.onResume()
        val settings = AppSettingsStore(this)

        // Blue light filter
        BlueLightManager.checkAndApply(this)

        val cycleStore = CycleSessionStore(this)
        // Any running cycle session is paused each time this screen comes back to the foreground.
        if (cycleStore.isRunning) {
            cycleStore.pause()
        }

        if (DevicePolicyGateway.isDeviceOwner(this)) {
            // A failure here is swallowed, so the permission check below still runs.
            runCatching { DevicePolicyGateway.ensureNotificationPermission(this) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                val prefs = getSharedPreferences("notification_permission", MODE_PRIVATE)
                // The asked flag is saved before the request, so the prompt appears at most once
                // ever, even if it is denied or dismissed.
                if (!prefs.getBoolean("asked", false)) {
                    prefs.edit().putBoolean("asked", true).apply()
                    requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        1101
                    )
                }
            }
        }

        if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this)) {
            val configuredApps = settings.loadApps()
            val session = CycleSessionStore(this)
            val enabledApps = configuredApps.filter { it.enabled }
            // reconcile receives only the enabled package names, and its result is passed to apply
            // as the current package.
            val current = session.reconcile(enabledApps.map { it.packageName })
            // Any exception inside this block is swallowed. If syncing or apply throws, the
            // remaining steps, including starting lock task, are skipped on this resume.
            runCatching {
                DevicePolicyGateway.syncAppSuspension(this, configuredApps, session)
                DevicePolicyGateway.apply(this, current, settings.isVolumeLocked())

                // Enter Lock Task only when it is not already active.
                val activityManager =
                    getSystemService(ACTIVITY_SERVICE) as ActivityManager
                if (activityManager.lockTaskModeState ==
                    ActivityManager.LOCK_TASK_MODE_NONE
                ) {
                    startLockTask()
                }
            }
        }
    }

    override fun onInit(status: Int) {
        // If the engine fails to start, no language or rate is ever set, and later speak calls go
        // to an uninitialized engine.
        if (status != TextToSpeech.SUCCESS) return
        val argentineSpanish = Locale("es", "AR")
        val generalSpanish = Locale("es", "ES")
        tts.language = when {
            // Spanish is chosen in this order: es-AR, then es-ES, then plain "es". A variant
            // counts only when its country is available, not just the language.
            tts.isLanguageAvailable(argentineSpanish) >= TextToSpeech.LANG_COUNTRY_AVAILABLE ->
                argentineSpanish
            tts.isLanguageAvailable(generalSpanish) >= TextToSpeech.LANG_COUNTRY_AVAILABLE ->
                generalSpanish
            else -> Locale("es")
        }
        // 0.85 makes speech a little slower than the normal rate of 1.0, and pitch stays at its
        // default.
        tts.setSpeechRate(0.85f)
        tts.setPitch(1.0f)
    }

    /**
     * QUEUE_FLUSH cuts off whatever is playing, so a new tap interrupts the previous phrase. Every
     * utterance shares the id "phrase", and the caller receives the engine's success or error
     * code.
     */
    private fun speak(text: String): Int =
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "phrase")

    private fun launchPackage(packageName: String) {
        // Checked first: while the profile is inactive, nothing else runs, including the session,
        // volume and suspension steps.
        if (!RemoteControlStore(this).isProfileActive) {
            Toast.makeText(this, "Mateo está usando otro dispositivo", Toast.LENGTH_LONG).show()
            return
        }

        val settings = AppSettingsStore(this)
        val apps = settings.loadApps().filter { it.enabled }
        val session = CycleSessionStore(this)
        // The session is reconciled with the current enabled list before isAvailable is asked, so
        // disabled or removed apps are not judged by stale state. An app that is missing or
        // disabled is refused just like one that is resting.
        session.reconcile(apps.map { it.packageName })
        val app = apps.find { it.packageName == packageName }
        if (app == null || !session.isAvailable(app)) {
            Toast.makeText(this, "Esta aplicación está descansando", Toast.LENGTH_SHORT).show()
            return
        }

        if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this)) {
            // The app is unsuspended before launch, because syncAppSuspension on resume may have
            // suspended it.
            DevicePolicyGateway.setAppSuspended(this, packageName, false)
        }

        // Cap the media stream at the per-app volume limit before launching.
        apps.find { it.packageName == packageName }?.let { appLimit ->
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            audio.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                VolumeLimit.targetStep(max, appLimit.maxVolumePercent),
                0
            )
        }

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this)) {
                DevicePolicyGateway.apply(this, packageName, settings.isVolumeLocked())
            }
            // The timer service is started before the activity, so the turn is counted from the
            // moment of launch.
            CycleTimerService.start(this, packageName)
            startActivity(launchIntent)
        } else {
            // With no launch intent the app can't be opened, so the turn just begun is cancelled
            // and no time is charged.
            session.cancelTurn()
            Toast.makeText(this, "La aplicación ya no está disponible", Toast.LENGTH_LONG).show()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val volumeKey = event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
            event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
        // Returning true consumes the key, so while volume is locked no volume change is applied.
        // The lock setting is read again on every key event.
        return if (volumeKey && AppSettingsStore(this).isVolumeLocked()) true
        else super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        // Speech is stopped before shutdown so that no queued phrase outlives the activity. tts is
        // always set in onCreate, so it is initialized by this point.
        tts.stop()
        tts.shutdown()
        super.onDestroy()
    }
}
