/*
 * Enters and leaves lock-task kiosk mode for MainActivity. It uses DevicePolicyGateway and
 * DevicePolicyManager calls, and AppSettingsStore keeps the kiosk flag and the music volume from
 * before kiosk mode. stop restores that volume only if start saved one.
 */
package com.talritor.launcher

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.media.AudioManager
import android.os.UserManager

class KioskController(private val activity: MainActivity) {
    private val policy = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
    private val admin = ComponentName(activity, PictoDeviceAdminReceiver::class.java)

    val isDeviceOwner: Boolean
        get() = policy.isDeviceOwnerApp(activity.packageName)

    val isLockTaskPermitted: Boolean
        get() = policy.isLockTaskPermitted(activity.packageName)

    fun applyPolicies(allowedPackages: List<String>, lockVolume: Boolean) {
        // Only the first package in the list is passed on, or null when the list is empty.
        DevicePolicyGateway.apply(activity, allowedPackages.firstOrNull(), lockVolume)
    }

    fun start(allowedPackages: List<String>, lockVolume: Boolean) {
        val settingsStore = AppSettingsStore(activity)
        // The volume is saved only when kiosk mode is not already on, so a repeated start keeps
        // the first pre-kiosk level.
        if (!settingsStore.isKioskEnabled()) {
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            settingsStore.saveVolumeBeforeKiosk(audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        }
        applyPolicies(allowedPackages, lockVolume)
        settingsStore.setKioskEnabled(true)
        activity.startLockTask()
    }

    fun stop() {
        val settingsStore = AppSettingsStore(activity)
        settingsStore.setKioskEnabled(false)
        // Any failure from stopLockTask is swallowed so the cleanup below still runs.
        runCatching { activity.stopLockTask() }
        // These policy resets need device-owner rights, so they are skipped otherwise.
        if (isDeviceOwner) {
            val packages = settingsStore.loadApps().map { it.packageName }
            DevicePolicyGateway.unsuspendApps(activity, packages)
            policy.clearUserRestriction(admin, UserManager.DISALLOW_ADJUST_VOLUME)
            DevicePolicyGateway.clearChildProtection(activity)
            policy.setStatusBarDisabled(admin, false)
            policy.setKeyguardDisabled(admin, false)
            policy.setLockTaskPackages(admin, emptyArray())
            DevicePolicyGateway.clearManagedHome(activity)
        }
        settingsStore.volumeBeforeKiosk()?.let { previous ->
            val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Clamps the volume to the stream's range. For example, a saved 20 with a maximum of
            // 15 restores 15.
            val safeVolume = previous.coerceIn(0, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, safeVolume, 0)
        }
        settingsStore.clearVolumeBeforeKiosk()
    }
}
