/*
 * Wraps DevicePolicyManager calls that only work while TalriTor is Device Owner. apply locks the
 * device down: it sets the lock-task apps, adds the user restrictions, requires automatic time,
 * locks or unlocks volume, disables the status bar and keyguard, grants permissions and pins
 * MainActivity as home. apply throws if TalriTor is not Device Owner, so callers check
 * isDeviceOwner first, as CycleTimerService does. The other methods return quietly in that case.
 * The suspension helpers never touch TalriTor's own package, and the clear methods remove the
 * persistent home setting, the shared restrictions and the time requirement.
 */
package com.talritor.launcher

import android.Manifest
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.UserManager

import com.talritor.launcher.model.AllowedApp

object DevicePolicyGateway {
    /**
     * Shared by apply and clearChildProtection, so the same set of restrictions is added and
     * removed.
     */
    private val childProtectionRestrictions = listOf(
        UserManager.DISALLOW_INSTALL_APPS,
        UserManager.DISALLOW_UNINSTALL_APPS,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_APPS_CONTROL,
        UserManager.DISALLOW_ADD_USER,
        UserManager.DISALLOW_USER_SWITCH
    )

    fun isDeviceOwner(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        return dpm.isDeviceOwnerApp(context.packageName)
    }

    fun apply(
        context: Context,
        currentAppPackage: String?,
        lockVolume: Boolean
    ) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            throw IllegalStateException("TalriTor todavía no es Device Owner")
        }

        val admin = ComponentName(context, PictoDeviceAdminReceiver::class.java)
        // For example, null gives only TalriTor's package, and passing TalriTor's own package
        // gives it once.
        val packages = listOfNotNull(context.packageName, currentAppPackage).distinct()
            .toTypedArray()

        dpm.setLockTaskPackages(admin, packages)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lock-task features exist only from API 28; NONE hides the system UI features while
            // in lock task.
            dpm.setLockTaskFeatures(admin, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
        }

        childProtectionRestrictions.forEach { restriction ->
            dpm.addUserRestriction(admin, restriction)
        }

        // Obliga a usar la hora automática del sistema.
        dpm.setAutoTimeRequired(admin, true)
        // Bloquea o libera el ajuste de volumen según la configuración.
        if (lockVolume) {
            dpm.addUserRestriction(admin, UserManager.DISALLOW_ADJUST_VOLUME)
        } else {
            dpm.clearUserRestriction(admin, UserManager.DISALLOW_ADJUST_VOLUME)
        }

        dpm.setStatusBarDisabled(admin, true)
        dpm.setKeyguardDisabled(admin, true)
        ensureNotificationPermission(context)
        ensureOverlayPermission(context)

        val homeFilter = IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME)
            addCategory(Intent.CATEGORY_DEFAULT)
        }
        // Makes MainActivity the persistent default handler for HOME intents, so the home button
        // keeps returning to TalriTor.
        dpm.addPersistentPreferredActivity(
            admin,
            homeFilter,
            ComponentName(context, MainActivity::class.java)
        )
    }

    /**
     * An app is suspended when it is disabled or the session says it has no turn available;
     * otherwise it is unsuspended. TalriTor itself is skipped.
     */
    fun syncAppSuspension(
        context: Context,
        apps: List<AllowedApp>,
        session: CycleSessionStore
    ) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        
        val admin = ComponentName(context, PictoDeviceAdminReceiver::class.java)

        // Suspende las apps deshabilitadas o sin turno disponible; las demás se reactivan
        apps.filter { it.packageName != context.packageName }.forEach { app ->
            val shouldSuspend = !app.enabled || !session.isAvailable(app)
            // Each app runs in its own runCatching, so an exception for one app does not stop the
            // rest.
            runCatching {
                dpm.setPackagesSuspended(admin, arrayOf(app.packageName), shouldSuspend)
            }
        }
    }

    fun setAppSuspended(context: Context, packageName: String, suspended: Boolean) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        // TalriTor never suspends its own package.
        if (packageName == context.packageName) return

        val admin = ComponentName(context, PictoDeviceAdminReceiver::class.java)
        runCatching {
            dpm.setPackagesSuspended(admin, arrayOf(packageName), suspended)
        }
    }

    fun unsuspendApps(context: Context, packageNames: List<String>) {
        // Duplicates are removed so that each package is unsuspended only once.
        packageNames.distinct().forEach { packageName ->
            setAppSuspended(context, packageName, false)
        }
    }

    fun ensureNotificationPermission(context: Context) {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions have
        // nothing to grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        dpm.setPermissionGrantState(
            ComponentName(context, PictoDeviceAdminReceiver::class.java),
            context.packageName,
            Manifest.permission.POST_NOTIFICATIONS,
            DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
        )
    }

    fun ensureOverlayPermission(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        runCatching {
            dpm.setPermissionGrantState(
                ComponentName(context, PictoDeviceAdminReceiver::class.java),
                context.packageName,
                Manifest.permission.SYSTEM_ALERT_WINDOW,
                DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
            )
        }
    }

    /**
     * The persistent home setting can be cleared only by the Device Owner, but ordinary preferred
     * activities are cleared either way.
     */
    fun clearManagedHome(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            val admin = ComponentName(context, PictoDeviceAdminReceiver::class.java)
            dpm.clearPackagePersistentPreferredActivities(admin, context.packageName)
        }
        context.packageManager.clearPackagePreferredActivities(context.packageName)
    }

    fun clearChildProtection(context: Context) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        if (!dpm.isDeviceOwnerApp(context.packageName)) return
        val admin = ComponentName(context, PictoDeviceAdminReceiver::class.java)
        childProtectionRestrictions.forEach { restriction ->
            dpm.clearUserRestriction(admin, restriction)
        }
        // Removes the automatic time requirement set in apply.
        dpm.setAutoTimeRequired(admin, false)
    }
}
