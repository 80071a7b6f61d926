/*
 * Handles the broadcasts set by RoutineScheduler. A start event launches the routine timer
 * service. Any other event posts a high-importance warning notification and tries to open
 * MainActivity with the routine id and the minutes left. Every broadcast ends by rescheduling all
 * stored routines, which sets up their next alarms once one has fired.
 */
package com.talritor.launcher

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receptor de alarmas de rutinas: inicia la rutina o muestra un aviso previo. */
class RoutineAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val id = intent?.getStringExtra("routine_id")
        // A missing event extra is treated as a start.
        val event = intent?.getStringExtra(RoutineScheduler.EXTRA_EVENT) ?: RoutineScheduler.EVENT_START
        if (id != null && event == RoutineScheduler.EVENT_START) {
            RoutineTimerService.start(context, id)
        } else if (id != null) {
            // Only the five-minute event gives 5. Every other warning counts as 1 minute.
            val minutes = if (event == RoutineScheduler.EVENT_WARNING_5) 5 else 1
            showWarning(context, id, minutes)
        }
        RoutineScheduler.scheduleAll(context, RoutineStore(context).load())
    }

    private fun showWarning(context: Context, id: String, minutes: Int) {
        // If the routine has been deleted, no warning is shown.
        val routine = RoutineStore(context).load().firstOrNull { it.id == id } ?: return
        val open = Intent(context, MainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        ).putExtra(EXTRA_WARNING_ROUTINE_ID, id).putExtra(EXTRA_WARNING_MINUTES, minutes)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Avisos de rutinas", NotificationManager.IMPORTANCE_HIGH))
        // Including the minutes in the id keeps the 5-minute and 1-minute notifications from
        // replacing each other.
        manager.notify((id + minutes).hashCode(), Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("En $minutes ${if (minutes == 1) "minuto" else "minutos"}: ${routine.title}")
            .setContentText(routine.message).setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
            .build())
        // If the direct launch fails, the failure is ignored and the notification still lets the
        // user open the screen.
        runCatching { context.startActivity(open) }
    }

    companion object {
        private const val CHANNEL_ID = "picto_routine_warnings"
        const val EXTRA_WARNING_MINUTES = "warning_minutes"
        const val EXTRA_WARNING_ROUTINE_ID = "warning_routine_id"
    }
}
