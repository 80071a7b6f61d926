/*
 * Runs a foreground service that applies caregiver commands from a remote gateway and reports the
 * device's state back. Once the gateway connects, one listener per command channel is registered,
 * every channel's current settings are published, and a heartbeat starts that reapplies the
 * blue-light filter and publishes device status every minute. Each apply method saves to its local
 * store first and then republishes, so the remote copy mirrors what the device holds. A non-null
 * return is the error message for a rejected command; null means it was applied.
 */
package com.talritor.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.talritor.launcher.model.AgendaEvent
import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Professional
import com.talritor.launcher.model.Routine
import com.talritor.launcher.model.starterPictoLayers
import com.talritor.launcher.model.starterPictograms
import java.util.Locale

class RemoteControlService : Service() {

    /**
     * Created in onCreate before anything else uses it; onDestroy relies on that.
     */
    private lateinit var gateway: FirebaseRemoteGateway
    /**
     * Stops listeners from being registered twice if the connect callback runs more than once.
     */
    private var listening = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself at the end of each run, so the loop lasts until its callbacks are removed
     * in onDestroy or on the next connect.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            val settings = AppSettingsStore(this@RemoteControlService)
            BlueLightManager.checkAndApply(this@RemoteControlService)
            gateway.publishDeviceStatus(settings.loadApps(), RoutineStore(this@RemoteControlService).load())
            handler.postDelayed(this, HEARTBEAT_MILLIS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it, and
        // startForeground must follow the startForegroundService call in start promptly.
        createChannel()
        startForeground(NOTIFICATION_ID, notification())
        gateway = FirebaseRemoteGateway(RemoteControlStore(this))
        // Listener registration and the full publish happen only the first time this runs, while
        // the heartbeat is restarted every time.
        gateway.connect {
            if (!listening) {
                listening = true
                gateway.listenForDeviceControlCommands(::applyCommand)
                gateway.listenForConfigurationCommands(::applyAppConfiguration)
                gateway.listenForBlueLightCommands(::applyBlueLightConfiguration)
                gateway.listenForPictoCommands(::applyPictoConfiguration)
                gateway.listenForFamilyCommands(::applyFamilyConfiguration)
                gateway.listenForProfessionalCommands(::applyProfessionalConfiguration)
                gateway.listenForRoutineCommands(::applyRoutineConfiguration)
                gateway.listenForUsageWindowCommands(::applyUsageWindowConfiguration)
                gateway.listenForUserProfileCommands(::applyUserProfile)
                gateway.listenForAgendaCommands(::applyAgendaConfiguration)
                publishAllChannels()
            }
            // Removing before posting keeps a single heartbeat loop; without it each connect would
            // add another chain firing every minute.
            handler.removeCallbacks(heartbeat)
            handler.post(heartbeat)
        }
    }

    /**
     * Asks the system to recreate the service after killing it; the intent is ignored, so a null
     * one is fine.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        handler.removeCallbacks(heartbeat)
        gateway.disconnectListener()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "picto_remote_control"
        private const val NOTIFICATION_ID = 1203
        private const val HEARTBEAT_MILLIS = 60_000L
        const val EXTRA_REMOTE_ACTION = "remote_action"
        const val EXTRA_REMOTE_PAUSE = "pause_now"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, RemoteControlService::class.java))
        }
    }

    /**
     * The Device Owner check comes first, so without that role every type, even an unknown one,
     * returns that error. pauseNow and returnToTalriTor differ only in the extra handed to
     * MainActivity.
     */
    private fun applyCommand(type: String): String? {
        val settings = AppSettingsStore(this)
        if (!DevicePolicyGateway.isDeviceOwner(this)) return "TalriTor no es Device Owner"
        val apps = settings.loadApps()
        val session = CycleSessionStore(this)

        return when (type) {
            "pauseNow" -> {
                // Pauses the running cycle, stops its timer service and reapplies policy with no
                // running package before bringing the launcher forward.
                if (session.isRunning) session.pause()
                stopService(Intent(this, CycleTimerService::class.java))
                DevicePolicyGateway.apply(this, null, settings.isVolumeLocked())
                openTalriTor(EXTRA_REMOTE_PAUSE)
                null
            }
            "returnToTalriTor" -> {
                if (session.isRunning) session.pause()
                stopService(Intent(this, CycleTimerService::class.java))
                DevicePolicyGateway.apply(this, null, settings.isVolumeLocked())
                openTalriTor()
                null
            }
            "repairProtections" -> {
                // Turns kiosk mode back on, then re-syncs suspensions and reapplies policy passing
                // the session's running package.
                settings.setKioskEnabled(true)
                DevicePolicyGateway.syncAppSuspension(this, apps, session)
                DevicePolicyGateway.apply(this, session.runningPackage, settings.isVolumeLocked())
                openTalriTor()
                null
            }
            else -> "Orden remota desconocida"
        }
    }

    /**
     * Accepts a caregiver app list only for packages installed here, taking labels from the
     * device. Example: remote [A enabled, X enabled] with X not installed gives [A]; remote [A
     * disabled] leaves nothing enabled and is rejected before anything is saved.
     */
    private fun applyAppConfiguration(remoteApps: List<AllowedApp>, volumeLocked: Boolean): String? {
        val settings = AppSettingsStore(this)
        val installedApps = loadInstalledApps()
        val installedByPackage = installedApps.associateBy { it.packageName }
        val validated = remoteApps.mapNotNull { remote ->
            installedByPackage[remote.packageName]?.let { installed ->
                remote.copy(label = installed.label)
            }
        }
        if (validated.none { it.enabled }) {
            return "Debe quedar al menos una aplicación habilitada"
        }
        settings.saveApps(validated)
        settings.setVolumeLocked(volumeLocked)
        val session = CycleSessionStore(this)
        val enabledPackages = validated.filter { it.enabled }.map { it.packageName }
        // The session is reconciled against the new enabled set first, and its result is the
        // package apply receives; device policy is touched only in kiosk mode on a Device Owner.
        val current = session.reconcile(enabledPackages)
        if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this)) {
            DevicePolicyGateway.syncAppSuspension(this, validated, session)
            DevicePolicyGateway.apply(this, current, volumeLocked)
        }
        // Sends the full installed list too, so the remote side can offer apps that are installed
        // but not yet allowed.
        gateway.publishConfiguration(installedApps, validated, volumeLocked)
        return null
    }

    private fun applyBlueLightConfiguration(enabled: Boolean, startHour: Int, endHour: Int, warmthPercent: Int): String? {
        val settings = AppSettingsStore(this)
        settings.setBlueLightFilterEnabled(enabled)
        settings.setBlueLightStartHour(startHour)
        settings.setBlueLightEndHour(endHour)
        settings.setBlueLightWarmthPercent(warmthPercent)
        // All four values are saved before checkAndApply runs, and status goes out at once instead
        // of waiting up to a minute for the heartbeat.
        BlueLightManager.checkAndApply(this)
        // Publicar de inmediato el estado actualizado del dispositivo.
        gateway.publishDeviceStatus(settings.loadApps(), RoutineStore(this).load())
        return null
    }

    private fun applyPictoConfiguration(rules: Map<String, PictoAvailability>): String? {
        PictoAvailabilityStore(this).save(rules)
        // Republishes the whole catalog with the saved rules rather than echoing the incoming map.
        publishPictoConfiguration()
        return null
    }

    private fun applyFamilyConfiguration(family: List<FamilyMember>): String? {
        FamilyStore(this).save(family)
        gateway.publishFamilyConfiguration(family)
        return null
    }

    private fun applyProfessionalConfiguration(professionals: List<Professional>): String? {
        ProfessionalStore(this).save(professionals)
        gateway.publishProfessionalConfiguration(professionals)
        return null
    }

    private fun applyRoutineConfiguration(routines: List<Routine>): String? {
        RoutineStore(this).save(routines)
        // Reschedules every routine after saving, so the local schedule matches the new list
        // before it is echoed back.
        RoutineScheduler.scheduleAll(this, routines)
        gateway.publishRoutineConfiguration(routines)
        return null
    }

    private fun applyUsageWindowConfiguration(windows: List<UsageWindow>): String? {
        // The store refuses a set that leaves a gap or an overlap on some day.
        if (!UsageWindowStore(this).save(windows)) {
            return "Las franjas deben cubrir cada día entero, sin huecos ni superposiciones"
        }
        // Reached only when the store accepted the set, so a rejected set is never published.
        gateway.publishUsageWindows(windows)
        return null
    }

    private fun applyUserProfile(profile: UserProfile): String? {
        UserProfileStore(this).save(profile)
        gateway.publishUserProfile(profile)
        return null
    }

    private fun applyAgendaConfiguration(events: List<AgendaEvent>): String? {
        AgendaStore(this).save(events)
        gateway.publishAgenda(events)
        return null
    }

    /** Every configuration channel, so caregivers see the device's settings on connect. */
    private fun publishAllChannels() {
        val settings = AppSettingsStore(this)
        gateway.publishConfiguration(loadInstalledApps(), settings.loadApps(), settings.isVolumeLocked())
        publishPictoConfiguration()
        gateway.publishFamilyConfiguration(FamilyStore(this).load())
        gateway.publishProfessionalConfiguration(ProfessionalStore(this).load())
        gateway.publishRoutineConfiguration(RoutineStore(this).load())
        gateway.publishUsageWindows(UsageWindowStore(this).load())
        gateway.publishUserProfile(UserProfileStore(this).load())
        gateway.publishAgenda(AgendaStore(this).load())
    }

    private fun publishPictoConfiguration() {
        // The catalog is the starter pictograms plus every part of every choice in every starter
        // layer; duplicates are kept.
        val layerPictograms = starterPictoLayers.values.flatMap { layer -> layer.choices.flatMap { it.parts } }
        gateway.publishPictoConfiguration(starterPictograms + layerPictograms, PictoAvailabilityStore(this).load())
    }

    /**
     * Lists launchable activities as AllowedApp entries, all disabled, with 15 as the third
     * argument; remote app lists are checked against these.
     */
    private fun loadInstalledApps(): List<AllowedApp> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Drops this launcher's own package, keeps one entry per package (the first resolved
        // activity) and sorts by lowercased label with Locale.ROOT, so the order does not depend
        // on the device language.
        return packageManager.queryIntentActivities(launcher, 0)
            .map { resolved ->
                AllowedApp(
                    resolved.activityInfo.packageName,
                    resolved.loadLabel(packageManager).toString(),
                    15,
                    enabled = false
                )
            }
            .filter { it.packageName != packageName }
            .distinctBy { it.packageName }
            .sortedBy { it.label.lowercase(Locale.ROOT) }
    }

    /**
     * NEW_TASK is needed to start an activity from a service, and CLEAR_TOP with SINGLE_TOP reuses
     * an existing MainActivity, which then receives the intent through onNewIntent.
     */
    private fun openTalriTor(reason: String? = null) {
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (reason != null) putExtra(EXTRA_REMOTE_ACTION, reason)
        })
    }

    private fun createChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the persistent notification silent; creating an existing channel
        // again is harmless, so this can run on every onCreate.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Control parental remoto", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(): Notification {
        // Tapping the ongoing notification opens MainActivity; FLAG_IMMUTABLE stops whoever fires
        // the PendingIntent from changing it.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle("TalriTor está protegido")
            .setContentText("Control parental remoto activo")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }
}
