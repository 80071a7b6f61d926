/*
 * Runs a foreground service that polls the current app's turn every 500 ms on the main thread,
 * capping media volume, warning near the end and returning to MainActivity when time runs out.
 * Turns are started through start(), which reaches onStartCommand; that method lines the session
 * up with the enabled apps, may begin the requested turn, and (re)starts the checkTimer loop. The
 * two warning flags are shared between onStartCommand, which resets them, and the loop, which sets
 * them. When the time is up, the loop advances the session, may suspend the finished app, launches
 * MainActivity with extras and stops the service.
 */
package com.talritor.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.widget.Toast

/**
 * Controla el turno desde un servicio en primer plano: comprueba el tiempo
 * restante, avisa antes del final y vuelve a TalriTor cuando se acaba.
 */
class CycleTimerService : Service() {

    private lateinit var session: CycleSessionStore
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each flag keeps its warning to one toast per turn; they are reset only when an intent
     * carrying a package arrives.
     */
    private var warned2Min = false
    private var warned30Sec = false

    /**
     * Reposts itself every 500 ms until the session is no longer running or the time reaches zero,
     * and stops the service in both cases.
     */
    private val checkTimer = object : Runnable {
        override fun run() {
            if (!session.isRunning) { stopSelf(); return }
            
            enforceVolumeLimit()
            
            val remaining = session.remainingMillis()
            
            // Aviso de 2 minutos (entre 2:00 y 0:30)
            if (remaining in 30_001..120_000 && !warned2Min) {
                // Because this is an else-if, a poll that first sees, for example, 20_000 ms left
                // without the 2-minute warning shows only the 30-second warning.
                warned2Min = true
                Toast.makeText(this@CycleTimerService, "⏳ Quedan 2 minutos para descansar", Toast.LENGTH_LONG).show()
                updateNotification("Quedan 2 minutos para descansar")
            }
            // Aviso de los últimos 30 segundos
            else if (remaining in 1..30_000 && !warned30Sec) {
                warned30Sec = true
                Toast.makeText(this@CycleTimerService, "🌙 Falta muy poquito (30 segundos)", Toast.LENGTH_LONG).show()
                updateNotification("Faltan 30 segundos para descansar")
            }

            // Zero or negative time ends the turn, and the return below keeps the loop from being
            // posted again.
            if (remaining <= 0) {
                // Capturar la app y su nombre antes de parar el turno
                val settings = AppSettingsStore(this@CycleTimerService)
                val apps = settings.loadApps().filter { it.enabled }
                val finishedPackage = session.runningPackage
                // If the label lookup throws for any reason, this default text is what
                // MainActivity receives.
                var finishedAppName = "La aplicación"
                try {
                    val appInfo = packageManager.getApplicationInfo(finishedPackage ?: "", 0)
                    finishedAppName = packageManager.getApplicationLabel(appInfo).toString()
                } catch (e: Exception) {}

                // Only enabled package names are passed, so the session advances within the apps
                // that are currently enabled.
                session.finishAndAdvance(apps.map { it.packageName })
                
                // Con modo kiosco activo y TalriTor como Device Owner, se suspende la app terminada
                if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this@CycleTimerService)) {
                    finishedPackage?.let { DevicePolicyGateway.setAppSuspended(this@CycleTimerService, it, true) }
                    // Passing null as the current app leaves only TalriTor's own package in the
                    // lock-task list.
                    DevicePolicyGateway.apply(this@CycleTimerService, null, settings.isVolumeLocked())
                }
                
                val intent = Intent(this@CycleTimerService, MainActivity::class.java).apply {
                    // NEW_TASK is required to start an activity from a Service; CLEAR_TOP with
                    // SINGLE_TOP reuses an existing MainActivity and delivers the extras to it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    putExtra(EXTRA_RETURN_FROM_TIMER, true)
                    // Datos para saltar a CalmBridge
                    putExtra(EXTRA_CALM_BRIDGE_PACKAGE, finishedPackage)
                    putExtra(EXTRA_CALM_BRIDGE_APP_NAME, finishedAppName)
                }
                startActivity(intent)
                stopSelf()
                return
            }
            handler.postDelayed(this, 500)
        }
    }

    override fun onCreate() {
        super.onCreate()
        session = CycleSessionStore(this)
        createChannel()
    }

    /**
     * A null intent after a sticky restart, or one with no package extra, leaves the session alone
     * and only restarts polling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val requested = intent?.getStringExtra(EXTRA_PACKAGE)
        if (requested != null) {
            warned2Min = false
            warned30Sec = false
            // Ajusta la sesión a las apps habilitadas
            val settings = AppSettingsStore(this)
            val apps = settings.loadApps().filter { it.enabled }
            session.reconcile(apps.map { it.packageName })
            
            // Inicia el turno de la app pedida si está disponible y no hay otro en curso
            val appToStart = apps.find { it.packageName == requested }
            // An ongoing turn is never replaced, and a request for a disabled or unavailable app
            // is ignored.
            if (appToStart != null && session.isAvailable(appToStart) && !session.isRunning) {
                session.start(appToStart)
            }
        }
        // Must run on every start, because a service launched with startForegroundService has to
        // call startForeground soon afterwards.
        startForeground(NOTIFICATION_ID, notification())
        // Removing first ensures that repeated start commands never run two polling loops at once.
        handler.removeCallbacks(checkTimer)
        handler.post(checkTimer)
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(checkTimer)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * With strict lock, volume is pinned to the target in both directions; otherwise it is only
     * lowered. For example, if the target is 7, a current volume of 10 becomes 7 either way, while
     * 4 becomes 7 only under strict lock. Nothing happens when no enabled app is running.
     */
    private fun enforceVolumeLimit() {
        val currentPackage = session.runningPackage ?: return
        val app = AppSettingsStore(this).loadApps().firstOrNull { it.enabled && it.packageName == currentPackage } ?: return
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val target = VolumeLimit.targetStep(max, app.maxVolumePercent)
        val current = audio.getStreamVolume(AudioManager.STREAM_MUSIC)
        val strictLock = AppSettingsStore(this).isVolumeLocked()
        if ((strictLock && current != target) || (!strictLock && current > target)) {
            // Flags of 0 change the volume without showing the system volume UI.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
        }
    }

    private fun createChannel() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel with an existing ID is allowed, so onCreate can call this on every
        // service creation.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Control de tiempo",
                NotificationManager.IMPORTANCE_LOW
            )
        )
    }

    private fun notification(): Notification {
        // Request code 0 together with FLAG_UPDATE_CURRENT means this and updateNotification share
        // one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("TalriTor controla el tiempo")
            .setContentText("El turno de la aplicación está en curso")
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
    }

    private fun updateNotification(message: String) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle("TalriTor controla el tiempo")
            .setContentText(message)
            .setOngoing(true)
            .setContentIntent(pendingIntent)
            .build()
        // Reusing NOTIFICATION_ID replaces the foreground notification's text instead of adding a
        // second notification.
        manager.notify(NOTIFICATION_ID, notification)
    }

    companion object {
        private const val CHANNEL_ID = "picto_cycle_timer"
        private const val NOTIFICATION_ID = 1201
        const val EXTRA_PACKAGE = "package"
        const val EXTRA_RETURN_FROM_TIMER = "return_from_timer"
        const val EXTRA_CALM_BRIDGE_PACKAGE = "calm_bridge_package"
        const val EXTRA_CALM_BRIDGE_APP_NAME = "calm_bridge_app_name"

        fun start(context: Context, packageName: String) {
            val intent = Intent(context, CycleTimerService::class.java)
                .putExtra(EXTRA_PACKAGE, packageName)
            context.startForegroundService(intent)
        }
    }
}
