/*
 * Restores launcher state after boot: it starts the remote control service, reconciles the cycle
 * session with the enabled apps, reapplies device policy in kiosk mode when the app is device
 * owner, restarts running cycle or routine timers, and reschedules all routines.
 */
package com.talritor.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.talritor.launcher.model.AllowedApp

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        RemoteControlService.start(context)
        val appStore = AppSettingsStore(context)
        val sessionStore = CycleSessionStore(context)
        val currentPackage = sessionStore.reconcile(
            appStore.loadApps().filter(AllowedApp::enabled).map(AllowedApp::packageName)
        )
        // Reconcile runs first, so the policy targets a package that is still enabled, or null.
        if (appStore.isKioskEnabled() && DevicePolicyGateway.isDeviceOwner(context)) {
            DevicePolicyGateway.apply(context, currentPackage, appStore.isVolumeLocked())
        }
        if (sessionStore.isRunning) {
            sessionStore.runningPackage?.let { CycleTimerService.start(context, it) }
        }
        val routineStore = RoutineSessionStore(context)
        val runningRoutine = routineStore.routineId?.takeIf { routineStore.isRunning() }
        if (runningRoutine != null) RoutineTimerService.start(context, runningRoutine)
        RoutineScheduler.scheduleAll(context, RoutineStore(context).load())
    }
}
