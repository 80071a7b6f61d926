/*
 * Runs a routine countdown as a foreground service. A start request looks up the routine by id,
 * pauses the cycle session and stops its service, starts the routine session and brings
 * MainActivity forward. A main-thread Runnable then polls the session every half second. When time
 * runs out it finishes the session, reconciles the cycle session against the enabled apps,
 * reapplies kiosk policy and reopens MainActivity with a finished flag before stopping itself. The
 * session store, created in onCreate, is the state shared between start handling and the ticks.
 */
package com.talritor.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper

class RoutineTimerService : Service() {
    /**
     * Bound to the main looper, so ticks run on the UI thread, the same thread as onStartCommand.
     */
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var session: RoutineSessionStore

    override fun onCreate() {
        super.onCreate()
        session = RoutineSessionStore(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(EXTRA_ROUTINE_ID)
        val routine = RoutineStore(this).load().firstOrNull { it.id == id }
        // A request while a session is already running starts nothing new; the current routine
        // keeps counting and only the tick loop is restarted.
        if (routine != null && !session.isRunning()) {
            // The cycle timer is halted before the routine session begins.
            CycleSessionStore(this).pause()
            stopService(Intent(this, CycleTimerService::class.java))
            session.start(routine.id, routine.durationMinutes)
            val settings = AppSettingsStore(this)
            if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this)) {
                // Null is passed as the app while the routine runs; at the end the reconciled
                // cycle app is passed instead.
                DevicePolicyGateway.apply(this, null, settings.isVolumeLocked())
            }
            val activity = Intent(this, MainActivity::class.java).apply {
                this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra(EXTRA_SHOW_ROUTINE, true)
            }
            startActivity(activity)
        }
        // Called on every start, even when no routine matched, because a service launched with
        // startForegroundService must call it; the title then falls back to "Rutina".
        startForeground(NOTIFICATION_ID, notification(routine?.title ?: "Rutina"))
        // Removing first keeps repeated start commands from running parallel tick loops.
        handler.removeCallbacks(timer)
        handler.post(timer)
        // After a restart by the system the intent is null, so no routine matches and the timer
        // either resumes the stored session or stops the service.
        return START_STICKY
    }

    private val timer = object : Runnable {
        override fun run() {
            if (!session.isRunning()) {
                stopSelf()
                return
            }
            if (session.remainingMillis() <= 0L) {
                session.finish()
                val settings = AppSettingsStore(this@RoutineTimerService)
                val cycleStore = CycleSessionStore(this@RoutineTimerService)
                val enabledPackages = settings.loadApps().filter { it.enabled }.map { it.packageName }
                val currentApp = cycleStore.reconcile(enabledPackages)
                if (settings.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(this@RoutineTimerService)) {
                    DevicePolicyGateway.apply(this@RoutineTimerService, currentApp, settings.isVolumeLocked())
                }
                startActivity(
                    Intent(this@RoutineTimerService, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra(EXTRA_ROUTINE_FINISHED, true)
                    }
                )
                stopSelf()
            } else {
                handler.postDelayed(this, 500)
            }
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(timer)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createChannel() {
        val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rutinas", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(title: String): Notification {
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(title)
            .setContentText("Rutina en curso")
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val EXTRA_ROUTINE_ID = "routine_id"
        const val EXTRA_SHOW_ROUTINE = "show_routine"
        const val EXTRA_ROUTINE_FINISHED = "routine_finished"
        private const val CHANNEL_ID = "picto_routines"
        private const val NOTIFICATION_ID = 1202

        fun start(context: Context, id: String): ComponentName? {
            return context.startForegroundService(
                Intent(context, RoutineTimerService::class.java).putExtra(EXTRA_ROUTINE_ID, id)
            )
        }
    }
}
