package com.talritor.launcher

import android.app.Application
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.talritor.launcher.model.AllowedApp
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * Plays Android's part for the tests: starts and stops the services that the app asks for, as
 * the system would, and moves the main looper's clock.
 */
class TestHost {
    val app: Application = RuntimeEnvironment.getApplication()
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    init {
        // With a known boot count the stores count turns and routines on the looper's clock.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    }

    fun runServices() {
        val shadow = shadowOf(app)
        while (true) {
            idle()
            val started = shadow.nextStartedService
            val stopped = shadow.nextStoppedService
            if (started == null && stopped == null) return
            started?.let { intent ->
                val name = intent.component!!.className
                val controller = services.getOrPut(name) {
                    @Suppress("UNCHECKED_CAST")
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                controller.withIntent(intent).startCommand(0, 1)
            }
            stopped?.let { services.remove(it.component!!.className)?.destroy() }
        }
    }

    /** Installs a launchable app, as the system's package manager would list it. */
    fun installApp(packageName: String, label: String) {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info })
        val activity = ComponentName(packageName, "$packageName.Main")
        pm.addActivityIfNotPresent(activity)
        pm.addIntentFilterForActivity(activity, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /** Installs the app and lets it be launched from the home. */
    fun allowApp(allowed: AllowedApp) {
        installApp(allowed.packageName, allowed.label)
        AppSettingsStore(app).saveApps(listOf(allowed))
    }

    fun makeDeviceOwner() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        shadowOf(dpm).setDeviceOwner(ComponentName(app, PictoDeviceAdminReceiver::class.java))
    }

    fun isRunning(service: Class<out Service>) = services.containsKey(service.name)

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    fun lastSpoken(): String? = spoken().lastOrNull()
}

/** Works out a MathChallenge question from its text alone. */
fun mathAnswer(question: String): Int {
    val n = Regex("\\d+").findAll(question).map { it.value.toInt() }.toList()
    return when {
        ") ×" in question -> (n[0] + n[1]) * n[2]
        ") −" in question -> n[0] * n[1] - n[2]
        else -> n[0] + n[1] + n[2] * 2
    }
}
