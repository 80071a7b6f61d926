/*
 * Keeps the app cycle session in shared preferences: the current and running package, the turn
 * deadlines and each app's remaining quota, all tied to the active usage window. Public calls sync
 * the window first, so a window change wipes everything and every app gets its configured quota
 * back. Starting a turn pauses any other running app, and pausing stores the time left as that
 * app's quota so a later start resumes from there. Writes use commit, so values are stored before
 * each call returns.
 */
package com.talritor.launcher

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

import com.talritor.launcher.model.AllowedApp

class CycleSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val preferences = context.getSharedPreferences("cycle_session", Context.MODE_PRIVATE)
    private val windowStore = UsageWindowStore(context)

    var currentPackage: String?
        get() = preferences.getString(KEY_CURRENT_PACKAGE, null)
        private set(value) {
            preferences.edit().putString(KEY_CURRENT_PACKAGE, value).commit()
        }

    val runningPackage: String? get() = preferences.getString(KEY_RUNNING_PACKAGE, null)
    val endsAtMillis: Long get() = preferences.getLong(KEY_ENDS_AT, 0L)
    val pausedRemainingMillis: Long get() = 0L
    /**
     * A turn counts as running only while both a running package and a nonzero wall-clock deadline
     * are stored.
     */
    val isRunning: Boolean get() = runningPackage != null && endsAtMillis > 0L
    val isPaused: Boolean get() = false

    private fun quotaKey(packageName: String) = "$KEY_QUOTA_PREFIX$packageName"

    // Wipes all session state when the active usage window has changed.
    fun syncWindow(nowMillis: Long = System.currentTimeMillis()): Boolean {
        val key = UsageWindows.key(nowMillis, windowStore.load())
        if (preferences.getString(KEY_WINDOW, null) == key) return false
        preferences.edit().clear().putString(KEY_WINDOW, key).commit()
        return true
    }

    fun remainingMillis(): Long {
        when {
            syncWindow() -> return 0L
            !isRunning -> return 0L
        }
        // The monotonic deadline is only trusted if the device has not rebooted since the turn started.
        val storedBootCount = preferences.getInt(KEY_BOOT_COUNT, -1)
        // This default differs from the -1 that start writes, so if the boot count cannot be read
        // the two values never match and the wall-clock deadline is used instead.
        val bootCount = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -2)
        val savedDeadline = preferences.getLong(KEY_ELAPSED_DEADLINE, 0L)
        return if (storedBootCount == bootCount && savedDeadline > 0L) {
            (savedDeadline - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
        } else {
            (endsAtMillis - System.currentTimeMillis()).coerceAtLeast(0L)
        }
    }

    fun quotaMillis(app: AllowedApp): Long {
        syncWindow()
        val configured = app.minutesFor(UsageWindows.active(System.currentTimeMillis(), windowStore.load()).id) * 60_000L
        // A stored quota is clamped to the configured amount: 40 saved minutes under a 30-minute
        // setting give 1,800,000 ms, and a missing entry gives the full quota.
        return preferences.getLong(quotaKey(app.packageName), configured).coerceIn(0L, configured)
    }

    fun isAvailable(app: AllowedApp): Boolean = quotaMillis(app) > 0L

    fun availablePackages(apps: List<AllowedApp>): List<String> =
        apps.filter(::isAvailable).map(AllowedApp::packageName)

    fun reconcile(packages: List<String>): String? {
        syncWindow()
        if (packages.isEmpty()) {
            clearRuntime()
            return null
        }
        // A running app that is no longer allowed is paused, so its remaining time is kept as
        // quota.
        if (runningPackage != null && runningPackage !in packages) pause()
        if (currentPackage !in packages) currentPackage = null
        return currentPackage
    }

    fun start(app: AllowedApp) {
        syncWindow()
        val packageName = app.packageName
        if (runningPackage != null && runningPackage != packageName) pause()
        val quota = quotaMillis(app)
        // An app with no quota left is not started, though any pause above still applies.
        if (quota <= 0L) return
        preferences.edit()
            .putString(KEY_CURRENT_PACKAGE, packageName)
            .putString(KEY_RUNNING_PACKAGE, packageName)
            .putLong(KEY_ENDS_AT, System.currentTimeMillis() + quota)
            .putLong(KEY_ELAPSED_DEADLINE, SystemClock.elapsedRealtime() + quota)
            .putInt(KEY_BOOT_COUNT, Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1))
            .commit()
    }

    fun finishAndAdvance(ignoredPackages: List<String>): String? {
        val finished = runningPackage ?: currentPackage
        // Zeroes the quota of the running app, or of the current one if none runs, so it stays
        // unavailable until the window changes or is reset.
        finished?.let { preferences.edit().putLong(quotaKey(it), 0L).commit() }
        clearRuntime()
        return null
    }

    fun pause() {
        // Saving the remaining time as quota lets the next start continue from it. A turn that
        // spans a window change was wiped first, so the new window keeps its full quota.
        syncWindow()
        val packageName = runningPackage ?: return
        val remaining = remainingMillis()
        preferences.edit()
            .putLong(quotaKey(packageName), remaining)
            .remove(KEY_RUNNING_PACKAGE)
            .remove(KEY_CURRENT_PACKAGE)
            .putLong(KEY_ENDS_AT, 0L)
            .putLong(KEY_ELAPSED_DEADLINE, 0L)
            .commit()
    }

    fun cancelTurn(selectPackage: String? = null) {
        // A running turn keeps its remaining time as quota; otherwise only the turn keys are
        // cleared.
        if (isRunning) pause() else clearRuntime()
    }

    fun resetCurrentWindow() {
        // Clears all quotas and session keys but records the current window key, so the next sync
        // does not wipe again.
        preferences.edit().clear().putString(KEY_WINDOW, UsageWindows.key(System.currentTimeMillis(), windowStore.load())).commit()
    }

    private fun clearRuntime() {
        preferences.edit()
            .remove(KEY_RUNNING_PACKAGE)
            .remove(KEY_CURRENT_PACKAGE)
            .putLong(KEY_ENDS_AT, 0L)
            .putLong(KEY_ELAPSED_DEADLINE, 0L)
            .commit()
    }

    private companion object {
        const val KEY_CURRENT_PACKAGE = "current_package"
        const val KEY_RUNNING_PACKAGE = "running_package"
        const val KEY_ENDS_AT = "ends_at"
        const val KEY_WINDOW = "window_key"
        const val KEY_QUOTA_PREFIX = "quota_"
        const val KEY_ELAPSED_DEADLINE = "elapsed_deadline"
        const val KEY_BOOT_COUNT = "boot_count"
    }
}
