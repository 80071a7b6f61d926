/*
 * Connects the launcher's local settings to Firestore and Cloud Storage. It signs the device in,
 * anonymously if needed, keeps a device document and a shared profile document current, and
 * applies caregiver commands read from the device's commands subcollection. Each publishing method
 * trims and clamps a local list, then merges it into the device document through publishIfChanged,
 * which skips a payload identical to the last one sent on the same channel. Every command handler
 * shares one Firestore query listener whose snapshots are fanned out to all handlers. Each handled
 * command is marked applied or rejected, then deleted ten seconds later, and a time-limited lease
 * on the profile document decides which device counts as active.
 */
package com.talritor.launcher

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.storage.FirebaseStorage
import com.talritor.launcher.model.AgendaEvent
import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Pictogram
import com.talritor.launcher.model.Professional
import com.talritor.launcher.model.Routine
import java.io.File
import java.util.Date

/**
 * Its fields change without synchronization, both from its methods and from Firebase listeners,
 * which run on the main thread by default.
 */
class FirebaseRemoteGateway(private val store: RemoteControlStore) {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Local persistence is turned off so reads come from the server rather than an on-device
     * cache. The call sits in runCatching because Firestore throws when settings change after the
     * instance has been used; in that case the earlier settings stay in force.
     */
    private val firestore = FirebaseFirestore.getInstance().apply {
        runCatching {
            firestoreSettings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(false)
                .build()
        }
    }
    /**
     * Created on first use, which here is a profile or family photo download.
     */
    private val storage by lazy { FirebaseStorage.getInstance() }
    /**
     * Snapshot listener on this device's document. registerDevice replaces it on each successful
     * registration, so at most one is active.
     */
    private var listener: ListenerRegistration? = null
    /**
     * Waits for a caregiver to claim the current pairing code; it is cleared on claim, cancel or
     * disconnect.
     */
    private var pairingListener: ListenerRegistration? = null
    /**
     * The single Firestore listener over pending commands, shared by every command handler and
     * opened lazily by addCommandSnapshotHandler.
     */
    private var commandListener: ListenerRegistration? = null
    /**
     * Main-thread handler used only to delay deleting finished commands.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Persistent counters of published, skipped, applied and rejected writes, read back by status.
     */
    private val metrics = store.context.getSharedPreferences("remote_sync_metrics", Context.MODE_PRIVATE)
    /**
     * Hash and time of the last device status written; together they drop unchanged status writes
     * until the heartbeat interval has passed.
     */
    private var lastDeviceStatusHash: Int? = null
    private var lastDeviceStatusAt: Long = 0L
    /**
     * Time of the last lease attempt, which limits renewProfileLease to one try per
     * leaseRenewIntervalMs unless forced.
     */
    private var lastLeaseAttemptAt: Long = 0L
    /**
     * Last snapshot and error from the command listener, replayed to any handler that registers
     * after the listener has already fired.
     */
    private var latestCommandSnapshot: QuerySnapshot? = null
    private var latestCommandError: FirebaseFirestoreException? = null
    /**
     * Every registered command handler. Each one sees every snapshot and picks out the command
     * types it owns.
     */
    private val commandSnapshotHandlers = mutableListOf<(QuerySnapshot?, FirebaseFirestoreException?) -> Unit>()

    /**
     * Reuses the current Firebase user when there is one; otherwise it signs in anonymously and
     * registers with the new uid. If sign-in succeeds but returns no user, the callback is never
     * called. Failures are reported through friendlyError.
     */
    fun connect(callback: (RemoteCloudStatus) -> Unit) {
        auth.currentUser?.uid?.let { uid -> registerDevice(uid, callback) } ?: auth.signInAnonymously()
            .addOnSuccessListener { it.user?.uid?.let { uid -> registerDevice(uid, callback) } }
            .addOnFailureListener { callback(status(false, it.friendlyError())) }
    }

    /**
     * There is no separate rename write: reconnecting makes registerDevice merge the current
     * store.deviceName into the device document.
     */
    fun updateDeviceName(callback: (RemoteCloudStatus) -> Unit) = connect(callback)

    /**
     * Sends every installed app, not only the selected ones, so the caregiver can choose from the
     * full list. Selected apps that are still installed come first, in selection order, followed
     * by the rest in installed order. Selected apps that are no longer installed are dropped. Does
     * nothing before sign-in.
     */
    fun publishConfiguration(installedApps: List<AllowedApp>, selectedApps: List<AllowedApp>, volumeLocked: Boolean) {
        val uid = auth.currentUser?.uid ?: return
        val selectedByPackage = selectedApps.associateBy { it.packageName }
        val installedByPackage = installedApps.associateBy { it.packageName }
        // Example: with selected [B, X] and installed [A, B, C], X is not installed, so
        // visibleSelection is [B] and ordered becomes [B, A, C].
        val visibleSelection = selectedApps.mapNotNull { installedByPackage[it.packageName] }
        val ordered = visibleSelection + installedApps.filterNot { selectedByPackage.containsKey(it.packageName) }
        // Unselected apps get defaults: disabled, 15 minutes per turn, 60% volume and no
        // per-window minutes.
        val apps = ordered.map { app ->
            val configured = selectedByPackage[app.packageName]
            // order is the app's index in selectedApps, or 9999 for unselected apps so they sort
            // last; in the example above B gets 0 while A and C get 9999. Minutes are clamped to
            // 1..120 and volume to 0..100.
            mapOf(
                "packageName" to app.packageName,
                "label" to app.label.take(80),
                "enabled" to (configured?.enabled ?: false),
                "minutesPerTurn" to (configured?.minutesPerTurn ?: 15).coerceIn(1, 120),
                "minutesByWindow" to (configured?.minutesByWindow ?: emptyMap()).mapValues { it.value.coerceIn(1, 120) },
                "maxVolumePercent" to (configured?.maxVolumePercent ?: 60).coerceIn(0, 100),
                "order" to selectedApps.indexOfFirst { it.packageName == app.packageName }.let { if (it >= 0) it else 9999 }
            )
        }
        // All app data goes out in one merge write on the apps channel. volumeLocked shares the
        // payload, so toggling it alone republishes the whole list.
        publishIfChanged("apps", mapOf(
            "deviceUid" to uid,
            "apps" to apps,
            "volumeLocked" to volumeLocked,
            "configUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Publishes one entry per pictogram id, keeping the first pictogram when an id repeats. A
     * pictogram without an availability rule gets a PictoAvailability built from its id alone.
     */
    fun publishPictoConfiguration(
        pictograms: List<Pictogram>,
        availability: Map<String, PictoAvailability>
    ) {
        val uid = auth.currentUser?.uid ?: return
        val payload = pictograms.distinctBy { it.id }.map { picto ->
            val rule = availability[picto.id] ?: PictoAvailability(picto.id)
            // daysMask is clamped to 0..127, the range of seven bits. Times are minutes of the
            // day: start runs 0..1439 and end runs 1..1440, so an end of 1440 reaches midnight.
            mapOf(
                "id" to picto.id,
                "label" to picto.label.take(80),
                "emoji" to picto.emoji.take(12),
                "enabled" to rule.enabled,
                "daysMask" to rule.daysMask.coerceIn(0, 127),
                "startMinute" to rule.startMinute.coerceIn(0, 1439),
                "endMinute" to rule.endMinute.coerceIn(1, 1440),
                "hideOutsideSchedule" to rule.hideOutsideSchedule
            )
        }
        publishIfChanged("pictograms", mapOf(
            "deviceUid" to uid,
            "pictograms" to payload,
            "pictoUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Publishes at most maxFamilyMembers (50) members. A photoPath is advertised only when the
     * local photo sits in a remote_family directory, which is where listenForFamilyCommands saves
     * caregiver photos; a locally chosen photo only sets hasLocalPhoto. Example: member m1 with a
     * photoUri under /remote_family/ yields devices/<deviceId>/family/m1.jpg.
     */
    fun publishFamilyConfiguration(family: List<FamilyMember>) {
        val uid = auth.currentUser?.uid ?: return
        val payload = family.take(maxFamilyMembers).map { member ->
            val path = member.photoUri?.takeIf { it.contains("/remote_family/") }
                ?.let { "devices/${store.deviceId}/family/${member.id}.jpg" }
            mapOf(
                "id" to member.id,
                "relationship" to member.relationship.take(50),
                "name" to member.name.take(80),
                "emoji" to member.emoji.take(12),
                "hasLocalPhoto" to !member.photoUri.isNullOrBlank(),
                "photoPath" to path
            )
        }
        publishIfChanged("family", mapOf(
            "deviceUid" to uid,
            "family" to payload,
            "familyUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Same shape as the family publish, capped at maxProfessionals (50). Professional photos are
     * reported only through hasLocalPhoto, never by path.
     */
    fun publishProfessionalConfiguration(professionals: List<Professional>) {
        val uid = auth.currentUser?.uid ?: return
        val payload = professionals.take(maxProfessionals).map { item ->
            mapOf(
                "id" to item.id,
                "name" to item.name.take(80),
                "specialty" to item.specialty.take(80),
                "usualPlace" to item.usualPlace.take(100),
                "emoji" to item.emoji.take(12),
                "enabled" to item.enabled,
                "hasLocalPhoto" to !item.photoUri.isNullOrBlank()
            )
        }
        publishIfChanged("professionals", mapOf(
            "deviceUid" to uid,
            "professionals" to payload,
            "professionalsUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Caps the list at maxRoutines (100) and clamps each field to the same ranges the routine
     * command parser uses, so values survive a round trip through the caregiver unchanged.
     */
    fun publishRoutineConfiguration(routines: List<Routine>) {
        val uid = auth.currentUser?.uid ?: return
        val payload = routines.take(maxRoutines).map { item ->
            mapOf(
                "id" to item.id,
                "title" to item.title.take(80),
                "message" to item.message.take(240),
                "emoji" to item.emoji.take(12),
                "durationMinutes" to item.durationMinutes.coerceIn(1, 240),
                "startHour" to item.startHour.coerceIn(0, 23),
                "startMinute" to item.startMinute.coerceIn(0, 59),
                "daysMask" to item.daysMask.coerceIn(0, 127),
                "enabled" to item.enabled
            )
        }
        publishIfChanged("routines", mapOf(
            "deviceUid" to uid,
            "routines" to payload,
            "routinesUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Sends at most 24 windows, the same cap the window command parser applies.
     */
    fun publishUsageWindows(windows: List<UsageWindow>) {
        val uid = auth.currentUser?.uid ?: return
        val payload = windows.take(24).map { item ->
            mapOf(
                "id" to item.id,
                "name" to item.name.take(50),
                "startMinute" to item.startMinute,
                "endMinute" to item.endMinute,
                "daysMask" to item.daysMask
            )
        }
        publishIfChanged("usageWindows", mapOf(
            "deviceUid" to uid,
            "usageWindows" to payload,
            "usageWindowsUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * An explicit profile.photoPath takes precedence. Otherwise a path is derived only when the
     * photo was downloaded into the remote_profile directory by listenForUserProfileCommands.
     * birthDate is cut to 10 characters.
     */
    fun publishUserProfile(profile: UserProfile) {
        val uid = auth.currentUser?.uid ?: return
        val hasRemotePhoto = profile.photoUri?.contains("/remote_profile/") == true
        val photoPath = profile.photoPath ?: run {
            if (hasRemotePhoto) "devices/${store.deviceId}/profile/profile.jpg" else null
        }
        publishIfChanged("profile", mapOf(
            "deviceUid" to uid,
            "userProfile" to mapOf(
                "preferredName" to profile.preferredName.take(50),
                "birthDate" to profile.birthDate.take(10),
                "avatar" to profile.avatar.take(12),
                "spokenGreeting" to profile.spokenGreeting,
                "showWeeklyCalendar" to profile.showWeeklyCalendar,
                "photoPath" to photoPath
            ),
            "userProfileUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Publishes up to maxAgendaEvents (200) events. Hours and minutes go out as stored; the agenda
     * command parser clamps them when they come back.
     */
    fun publishAgenda(events: List<AgendaEvent>) {
        val uid = auth.currentUser?.uid ?: return
        val payload = events.take(maxAgendaEvents).map { event ->
            mapOf(
                "id" to event.id,
                "title" to event.title.take(80),
                "emoji" to event.emoji.take(12),
                "startHour" to event.startHour,
                "startMinute" to event.startMinute,
                "endHour" to event.endHour,
                "endMinute" to event.endMinute,
                "daysMask" to event.daysMask,
                "professionalId" to event.professionalId.take(60),
                "place" to event.place.take(100),
                "enabled" to event.enabled
            )
        }
        publishIfChanged("agenda", mapOf(
            "deviceUid" to uid,
            "agendaEvents" to payload,
            "agendaUpdatedAt" to FieldValue.serverTimestamp()
        ))
    }

    /**
     * Builds a live snapshot of battery, the running timed app, the active routine, and the kiosk,
     * volume and blue-light settings, then writes it only when it changed or the heartbeat is due.
     * Every call also attempts a throttled lease renewal, so calling this periodically keeps this
     * device's profile lease alive.
     */
    fun publishDeviceStatus(apps: List<AllowedApp>, routines: List<Routine>) {
        val uid = auth.currentUser?.uid ?: return
        renewProfileLease(uid)
        val batteryManager = store.context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Battery capacity comes from BatteryManager. Charging state comes from the sticky
        // ACTION_BATTERY_CHANGED broadcast, read by registering a null receiver, which returns the
        // last broadcast without subscribing.
        val batteryPct = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).coerceIn(0, 100)
        val batteryIntent = store.context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryStatus = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging. Any other status, including -1 when there is no
        // sticky intent, counts as not charging.
        val isCharging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            batteryStatus == BatteryManager.BATTERY_STATUS_FULL
        val cycleStore = CycleSessionStore(store.context)
        val activePackage = cycleStore.runningPackage
        val activeLabel = apps.find { it.packageName == activePackage }?.label
        // Counts enabled apps that the cycle store currently reports as unavailable.
        val restingAppCount = apps.count { it.enabled && !cycleStore.isAvailable(it) }
        val routineStore = RoutineSessionStore(store.context)
        val activeRoutineId = routineStore.routineId
        val activeRoutineTitle = routines.firstOrNull { it.id == activeRoutineId }?.title
        // Remaining times are sent in whole seconds, truncated; for example, 90,500 ms becomes 90.
        val state = mapOf(
            "batteryPercent" to batteryPct,
            "charging" to isCharging,
            "activeAppPackage" to activePackage,
            "activeAppLabel" to activeLabel,
            "activeAppRemainingSeconds" to cycleStore.remainingMillis() / 1000L,
            "restingAppCount" to restingAppCount,
            "activeRoutineId" to activeRoutineId,
            "activeRoutineTitle" to activeRoutineTitle,
            "activeRoutineRemainingSeconds" to routineStore.remainingMillis() / 1000L,
            "kioskEnabled" to AppSettingsStore(store.context).isKioskEnabled(),
            "volumeLocked" to AppSettingsStore(store.context).isVolumeLocked(),
            "blueLightFilterActive" to BlueLightFilterService.isActive(),
            "blueLightFilterEnabled" to AppSettingsStore(store.context).isBlueLightFilterEnabled(),
            "blueLightStartHour" to AppSettingsStore(store.context).getBlueLightStartHour(),
            "blueLightEndHour" to AppSettingsStore(store.context).getBlueLightEndHour(),
            "blueLightWarmth" to AppSettingsStore(store.context).getBlueLightWarmthPercent(),
            "deviceOwner" to DevicePolicyGateway.isDeviceOwner(store.context),
            "profileId" to store.profileId,
            "profileActive" to store.isProfileActive
        )
        // Change detection hashes the map's string form. The values are plain numbers, booleans
        // and strings, so equal states produce equal hashes.
        val hash = state.toString().hashCode()
        val now = System.currentTimeMillis()
        // Example: with deviceHeartbeatMs at 900,000 (15 minutes), an unchanged state last sent at
        // t=0 is skipped at t=600,000 and sent again at t=900,000. The cache is updated before the
        // write, so a failed write is not retried until the next change or heartbeat.
        val heartbeatDue = now - lastDeviceStatusAt >= deviceHeartbeatMs
        val changed = hash != lastDeviceStatusHash
        if (!changed && !heartbeatDue) return
        lastDeviceStatusHash = hash
        lastDeviceStatusAt = now
        firestore.collection("devices").document(store.deviceId)
            .set(mapOf(
                "deviceUid" to uid,
                "deviceStatus" to state,
                "lastSeen" to FieldValue.serverTimestamp()
            ), SetOptions.merge())
            .addOnSuccessListener { incrementMetric("publishedChanges") }
    }

    /**
     * Merges the device's identity into devices/<deviceId>, then watches that document. Each
     * snapshot adopts the profileId stored on the server, reads the caregiver uid list, re-asserts
     * the profile document and reports a connected status with the caregiver count. A snapshot
     * error reports a disconnected status but leaves the listener registered.
     */
    private fun registerDevice(uid: String, callback: (RemoteCloudStatus) -> Unit) {
        val ref = firestore.collection("devices").document(store.deviceId)
        val payload = mapOf(
            "deviceUid" to uid,
            "profileId" to store.profileId,
            "name" to store.deviceName,
            "platform" to "android",
            "lastSeen" to FieldValue.serverTimestamp(),
            "schemaVersion" to 1
        )
        ref.set(payload, SetOptions.merge()).addOnSuccessListener {
            // Removing the old listener first stops repeated connect calls from stacking listeners
            // and firing duplicate callbacks.
            listener?.remove()
            listener = ref.addSnapshotListener { snapshot, error ->
                if (error != null) {
                    callback(status(false, error.friendlyError()))
                    return@addSnapshotListener
                }
                // assignProfile runs before ensureProfile, which reads store.profileId for its
                // write.
                snapshot?.getString("profileId")?.let(store::assignProfile)
                // A missing or non-list caregiverUids gives an empty list, and non-string entries
                // are dropped.
                val caregivers = (snapshot?.get("caregiverUids") as? List<*>)?.filterIsInstance<String>().orEmpty()
                ensureProfile(uid, caregivers)
                callback(status(true, "Conectado a Firebase", caregivers.size))
            }
        }.addOnFailureListener { callback(status(false, it.friendlyError())) }
    }

    /**
     * Merges this device into profiles/<profileId>. arrayUnion adds the device id and uid without
     * duplicates, while caregiverUids is written as a full list and so replaces the stored field.
     * Runs on every device-document snapshot, and on success forces a lease renewal that bypasses
     * the throttle.
     */
    private fun ensureProfile(uid: String, caregivers: List<String> = emptyList()) {
        val ref = firestore.collection("profiles").document(store.profileId)
        ref.set(mapOf(
            "name" to UserProfileStore(store.context).load().preferredName.take(50),
            "deviceIds" to FieldValue.arrayUnion(store.deviceId),
            "deviceUids" to FieldValue.arrayUnion(uid),
            "caregiverUids" to caregivers,
            "updatedAt" to FieldValue.serverTimestamp()
        ), SetOptions.merge()).addOnSuccessListener { renewProfileLease(uid, force = true) }
    }

    // Claims the profile lease for this device unless another device holds an unexpired one.
    private fun renewProfileLease(uid: String, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Unforced calls within leaseRenewIntervalMs (300,000 ms, five minutes) of the last
        // attempt return at once. The timestamp is set before the transaction, so a failed attempt
        // also waits the full interval.
        if (!force && now - lastLeaseAttemptAt < leaseRenewIntervalMs) return
        lastLeaseAttemptAt = now
        val ref = firestore.collection("profiles").document(store.profileId)
        // The read and the conditional write run in one transaction, so two devices racing for the
        // lease cannot both win; Firestore reruns the block if the document changes underneath it.
        firestore.runTransaction { transaction ->
            val profile = transaction.get(ref)
            val activeDeviceId = profile.getString("activeDeviceId")
            // A missing activeUntil counts as 0, which means expired.
            val activeUntil = profile.getTimestamp("activeUntil")?.toDate()?.time ?: 0L
            // Example: another device holds the lease until 1,200,000 and now is 1,000,000, so the
            // block returns false and isProfileActive becomes false. At now 1,300,000 that lease
            // has expired, and this device takes over until 1,900,000.
            val otherDeviceActive = activeDeviceId != null &&
                activeDeviceId != store.deviceId &&
                activeUntil > now
            if (otherDeviceActive) return@runTransaction false
            transaction.set(ref, mapOf(
                "activeDeviceId" to store.deviceId,
                "activeDeviceUid" to uid,
                "activeUntil" to Timestamp(Date(now + profileLeaseDurationMs)),
                "leaseUpdatedAt" to FieldValue.serverTimestamp()
            ), SetOptions.merge())
            // The result, true when this device holds the lease, is stored only on success; a
            // failed transaction leaves isProfileActive unchanged.
            true
        }.addOnSuccessListener { store.isProfileActive = it }
    }

    /**
     * Handles every pending command that carries an apps list, whatever its type field says,
     * turning each entry into an AllowedApp with the same defaults and clamps used when
     * publishing. Commands without an apps list are skipped by this handler. The apply callback
     * returns null on success, or a message that marks the command rejected.
     */
    fun listenForConfigurationCommands(apply: (List<AllowedApp>, Boolean) -> String?) {
        addCommandSnapshotHandler { snapshot, error ->
            if (snapshot == null) {
                Log.e("PictoRemote", "No se pudo abrir el canal de comandos", error)
                return@addCommandSnapshotHandler
            }
            Log.i("PictoRemote", "Comandos recibidos: ${snapshot.documents.size}")
            snapshot.documents
                .filter { it.getString("status") == "pending" }
                .forEach { document ->
                    val source = document.get("apps") as? List<*> ?: return@forEach
                    // Entries that are not maps, or that lack a string packageName, are skipped,
                    // and at most 100 parsed apps are kept. minutesByWindow entries with a
                    // non-string key or a non-numeric value are dropped, and the rest are clamped
                    // to 1..120.
                    val apps = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val packageName = fields["packageName"] as? String ?: return@mapNotNull null
                        AllowedApp(
                            packageName = packageName,
                            label = (fields["label"] as? String).orEmpty().take(80),
                            minutesPerTurn = ((fields["minutesPerTurn"] as? Number)?.toInt() ?: 15).coerceIn(1, 120),
                            maxVolumePercent = ((fields["maxVolumePercent"] as? Number)?.toInt() ?: 60).coerceIn(0, 100),
                            enabled = fields["enabled"] as? Boolean ?: false,
                            minutesByWindow = (fields["minutesByWindow"] as? Map<*, *>)
                                ?.mapNotNull { entry ->
                                    val id = entry.key as? String ?: return@mapNotNull null
                                    val minutes = (entry.value as? Number)?.toInt() ?: return@mapNotNull null
                                    id to minutes.coerceIn(1, 120)
                                }?.toMap().orEmpty()
                        )
                    }.take(100)
                    // Blue-light settings are applied only when the command has a blueLightEnabled
                    // field. Missing or mistyped values default to enabled, hours 19 to 7 and 35%
                    // warmth, with warmth clamped to 10..80. They are stored and applied before
                    // apply runs for the apps.
                    if (document.contains("blueLightEnabled")) {
                        val enabled = document.getBoolean("blueLightEnabled") ?: true
                        val startHour = (document.getLong("blueLightStartHour")?.toInt() ?: 19).coerceIn(0, 23)
                        val endHour = (document.getLong("blueLightEndHour")?.toInt() ?: 7).coerceIn(0, 23)
                        val warmth = (document.getLong("blueLightWarmth")?.toInt() ?: 35).coerceIn(10, 80)
                        val settingsStore = AppSettingsStore(store.context)
                        settingsStore.setBlueLightFilterEnabled(enabled)
                        settingsStore.setBlueLightStartHour(startHour)
                        settingsStore.setBlueLightEndHour(endHour)
                        settingsStore.setBlueLightWarmthPercent(warmth)
                        BlueLightManager.checkAndApply(store.context)
                    }
                    // A missing volumeLocked counts as unlocked.
                    val volumeLocked = document.getBoolean("volumeLocked") ?: false
                    val validation = apply(apps, volumeLocked)
                    Log.i("PictoRemote", "Comando ${document.id}: ${validation ?: "aplicado"}")
                    completeCommand(document, validation)
                }
        }
    }

    /**
     * Handles pending replaceBlueLightConfiguration commands with the same defaults and clamps as
     * the blue-light part of configuration commands, but leaves storing and applying the values to
     * the callback. Snapshot errors are ignored silently.
     */
    fun listenForBlueLightCommands(apply: (Boolean, Int, Int, Int) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            if (snapshot == null) return@addCommandSnapshotHandler
            snapshot.documents
                .filter {
                    it.getString("status") == "pending" &&
                        it.getString("type") == "replaceBlueLightConfiguration"
                }
                .forEach { document ->
                    val enabled = document.getBoolean("enabled") ?: true
                    val startHour = (document.getLong("startHour")?.toInt() ?: 19).coerceIn(0, 23)
                    val endHour = (document.getLong("endHour")?.toInt() ?: 7).coerceIn(0, 23)
                    val warmth = (document.getLong("warmthPercent")?.toInt() ?: 35).coerceIn(10, 80)
                    val error = apply(enabled, startHour, endHour, warmth)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Handles pending commands whose action is one of deviceControlActions. For
     * replaceAppConfiguration commands the action is the controlAction field; for any other
     * command it is the type field. So {type: pauseNow} and {type: replaceAppConfiguration,
     * controlAction: pauseNow} both run pauseNow.
     */
    fun listenForDeviceControlCommands(apply: (String) -> String?) {
        // Ids of commands already run. A command stays pending until completeCommand's update
        // lands, and snapshots arriving in the meantime would otherwise run it again. The set only
        // grows while this handler lives.
        val applied = linkedSetOf<String>()
        addCommandSnapshotHandler { snapshot, error ->
            if (snapshot == null) {
                Log.e("PictoRemote", "No se pudo abrir el canal de control", error)
                return@addCommandSnapshotHandler
            }
            snapshot.documents
                .filter { command ->
                    val type = command.getString("type")
                    val action = if (type == "replaceAppConfiguration") {
                        command.getString("controlAction")
                    } else {
                        type
                    }
                    // applied.add comes last, so an id is recorded only for commands that pass the
                    // other checks; it returns false for an id already seen.
                    command.getString("status") == "pending" &&
                        action in deviceControlActions &&
                        applied.add(command.id)
                }
                .forEach { document ->
                    val action = document.getString("controlAction") ?: document.getString("type").orEmpty()
                    // An exception thrown by apply becomes the rejection message instead of
                    // escaping the listener.
                    val error = runCatching { apply(action) }
                        .getOrElse { it.message ?: "No se pudo aplicar la orden" }
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Accepts pending replaceProfessionalConfiguration commands. An id must be 1 to 60 letters,
     * digits, underscores or hyphens, and entries with any other id are dropped. Duplicates keep
     * the first entry, and the list is capped at maxProfessionals. A blank emoji gets a fixed
     * default, and enabled defaults to true.
     */
    fun listenForProfessionalCommands(apply: (List<Professional>) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter { it.getString("status") == "pending" && it.getString("type") == "replaceProfessionalConfiguration" }
                ?.forEach { document ->
                    val source = document.get("professionals") as? List<*> ?: return@forEach
                    val professionals = source
                        .mapNotNull { item ->
                            val fields = item as? Map<*, *> ?: return@mapNotNull null
                            val id = (fields["id"] as? String)?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,60}")) }
                                ?: return@mapNotNull null
                            Professional(
                                id = id,
                                name = (fields["name"] as? String).orEmpty().take(80),
                                specialty = (fields["specialty"] as? String).orEmpty().take(80),
                                usualPlace = (fields["usualPlace"] as? String).orEmpty().take(100),
                                emoji = (fields["emoji"] as? String).orEmpty().ifBlank { "\uD83E\uDDD1\u200D\u2695\uFE0F" }.take(12),
                                enabled = fields["enabled"] as? Boolean ?: true
                            )
                        }.distinctBy { it.id }.take(maxProfessionals)
                    val error = apply(professionals)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Accepts replaceAgendaConfiguration commands from the pending-only command query. Ids are cut
     * to 60 characters rather than checked against the id pattern. Missing times default to 9:00
     * to 10:00 with daysMask 1, all clamped to valid hours and minutes. Duplicates keep the first
     * id, and the list is capped at maxAgendaEvents (200).
     */
    fun listenForAgendaCommands(apply: (List<AgendaEvent>) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter { it.getString("type") == "replaceAgendaConfiguration" }
                ?.forEach { document ->
                    val source = document.get("agendaEvents") as? List<*> ?: return@forEach
                    val events = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val id = (fields["id"] as? String)?.take(60) ?: return@mapNotNull null
                        AgendaEvent(
                            id = id,
                            title = (fields["title"] as? String).orEmpty().take(80),
                            emoji = (fields["emoji"] as? String).orEmpty().ifBlank { "📅" }.take(12),
                            startHour = ((fields["startHour"] as? Number)?.toInt() ?: 9).coerceIn(0, 23),
                            startMinute = ((fields["startMinute"] as? Number)?.toInt() ?: 0).coerceIn(0, 59),
                            endHour = ((fields["endHour"] as? Number)?.toInt() ?: 10).coerceIn(0, 23),
                            endMinute = ((fields["endMinute"] as? Number)?.toInt() ?: 0).coerceIn(0, 59),
                            daysMask = ((fields["daysMask"] as? Number)?.toInt() ?: 1).coerceIn(0, 127),
                            professionalId = (fields["professionalId"] as? String).orEmpty().take(60),
                            place = (fields["place"] as? String).orEmpty().take(100),
                            enabled = fields["enabled"] as? Boolean ?: true
                        )
                    }.distinctBy { it.id }.take(maxAgendaEvents)
                    val error = apply(events)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Accepts each replaceUserProfile command id once. A photo path is honored only when it
     * exactly matches this device's own profile path; any other value is treated as no photo. With
     * a photo, the file is downloaded to filesDir/remote_profile/profile.jpg before apply runs,
     * and a failed download rejects the command without calling apply.
     */
    fun listenForUserProfileCommands(apply: (UserProfile) -> String?) {
        // A command stays pending while its photo downloads, so later snapshots skip handled ids.
        val handled = linkedSetOf<String>()
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter { it.getString("type") == "replaceUserProfile" && handled.add(it.id) }
                ?.forEach { document ->
                    val fields = document.get("profile") as? Map<*, *> ?: return@forEach
                    val privatePhotoPath = (fields["photoPath"] as? String)
                        ?.takeIf { it == "devices/${store.deviceId}/profile/profile.jpg" }
                    val profile = UserProfile(
                        preferredName = (fields["preferredName"] as? String).orEmpty().take(50),
                        birthDate = (fields["birthDate"] as? String).orEmpty().take(10),
                        avatar = (fields["avatar"] as? String).orEmpty().ifBlank { "👋" }.take(12),
                        photoPath = privatePhotoPath,
                        spokenGreeting = fields["spokenGreeting"] as? Boolean ?: true,
                        showWeeklyCalendar = fields["showWeeklyCalendar"] as? Boolean ?: true
                    )
                    val photoPath = profile.photoPath
                    // Without a photo, apply runs synchronously inside the snapshot handler.
                    if (photoPath == null) {
                        completeProfileCommand(document, profile, null, apply)
                        return@forEach
                    }
                    // Every profile download targets the same file, so a newer photo overwrites
                    // the previous one.
                    val targetDirectory = File(store.context.filesDir, "remote_profile").apply { mkdirs() }
                    val targetFile = File(targetDirectory, "profile.jpg")
                    storage.reference.child(photoPath).getFile(targetFile)
                        .addOnSuccessListener {
                            completeProfileCommand(
                                document,
                                profile.copy(photoUri = Uri.fromFile(targetFile).toString()),
                                null,
                                apply
                            )
                        }
                        .addOnFailureListener {
                            completeProfileCommand(
                                document,
                                profile,
                                "No se pudo descargar la foto de perfil privada",
                                apply
                            )
                        }
                }
        }
    }

    /**
     * Shared finishing step for both profile paths: a download error takes precedence and skips
     * apply; otherwise apply's result decides applied or rejected.
     */
    private fun completeProfileCommand(
        document: DocumentSnapshot,
        profile: UserProfile,
        downloadError: String?,
        applyProfile: (UserProfile) -> String?
    ) {
        val applyError = if (downloadError == null) applyProfile(profile) else downloadError
        completeCommand(document, applyError)
    }

    /**
     * Accepts pending replacePictoConfiguration commands and builds a map from pictogram id to
     * availability. The defaults make a pictogram always available: enabled, all seven day bits
     * (127), minutes 0 to 1440, not hidden. The list is capped at maxPictograms before toMap, and
     * when an id repeats the later entry wins in the map.
     */
    fun listenForPictoCommands(apply: (Map<String, PictoAvailability>) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter {
                    it.getString("status") == "pending" &&
                        it.getString("type") == "replacePictoConfiguration"
                }
                ?.forEach { document ->
                    val source = document.get("pictograms") as? List<*> ?: return@forEach
                    val values = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val id = fields["id"] as? String ?: return@mapNotNull null
                        id to PictoAvailability(
                            pictogramId = id,
                            enabled = fields["enabled"] as? Boolean ?: true,
                            daysMask = ((fields["daysMask"] as? Number)?.toInt() ?: 127).coerceIn(0, 127),
                            startMinute = ((fields["startMinute"] as? Number)?.toInt() ?: 0).coerceIn(0, 1439),
                            endMinute = ((fields["endMinute"] as? Number)?.toInt() ?: 1440).coerceIn(1, 1440),
                            hideOutsideSchedule = fields["hideOutsideSchedule"] as? Boolean ?: false
                        )
                    }.take(maxPictograms).toMap()
                    val error = apply(values)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Accepts each pending replaceFamilyConfiguration command id once. Members are parsed with the
     * same id pattern as professionals, and each is paired with its photo path only when that path
     * exactly matches this device's path for that member id.
     */
    fun listenForFamilyCommands(apply: (List<FamilyMember>) -> String?) {
        // A command stays pending while its photos download, so later snapshots skip handled ids.
        val handled = linkedSetOf<String>()
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter {
                    it.getString("status") == "pending" &&
                        it.getString("type") == "replaceFamilyConfiguration" &&
                        handled.add(it.id)
                }
                ?.forEach { document ->
                    val source = document.get("family") as? List<*> ?: return@forEach
                    val parsed = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val id = (fields["id"] as? String)
                            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,60}")) }
                            ?: return@mapNotNull null
                        val member = FamilyMember(
                            id = id,
                            relationship = (fields["relationship"] as? String).orEmpty().take(50),
                            name = (fields["name"] as? String).orEmpty().take(80),
                            emoji = (fields["emoji"] as? String).orEmpty().ifBlank { "👤" }.take(12)
                        )
                        val expectedPath = "devices/${store.deviceId}/family/$id.jpg"
                        member to (fields["photoPath"] as? String)?.takeIf { it == expectedPath }
                    }.distinctBy { it.first.id }.take(maxFamilyMembers)
                    // members is mutable so download callbacks can swap in copies with photoUri
                    // set. Each download keeps its member's index in parsed, which lines up with
                    // members index for index.
                    val members = parsed.map { it.first }.toMutableList()
                    val downloads = parsed.mapIndexedNotNull { index, item ->
                        item.second?.let { Triple(index, item.first.id, it) }
                    }
                    // Without any photos the command finishes at once.
                    if (downloads.isEmpty()) {
                        finishFamilyCommand(document, members, null, apply)
                        return@forEach
                    }
                    val targetDirectory = File(store.context.filesDir, "remote_family").apply { mkdirs() }
                    // remaining counts unfinished downloads. The complete listener decrements it,
                    // and the last one finishes the command. Example: with three downloads and one
                    // failure, the command is rejected with the download message once all three
                    // have completed, and apply is never called.
                    var remaining = downloads.size
                    var downloadError: String? = null
                    downloads.forEach { (index, id, path) ->
                        val targetFile = File(targetDirectory, "$id.jpg")
                        storage.reference.child(path).getFile(targetFile)
                            .addOnSuccessListener {
                                members[index] = members[index].copy(photoUri = Uri.fromFile(targetFile).toString())
                            }
                            .addOnFailureListener {
                                downloadError = "No se pudo descargar una fotografía privada"
                            }
                            .addOnCompleteListener {
                                remaining -= 1
                                if (remaining == 0) finishFamilyCommand(document, members, downloadError, apply)
                            }
                    }
                }
        }
    }

    /**
     * Same rule as completeProfileCommand: any download error rejects the whole family list
     * without calling apply.
     */
    private fun finishFamilyCommand(
        document: DocumentSnapshot,
        members: List<FamilyMember>,
        downloadError: String?,
        applyFamily: (List<FamilyMember>) -> String?
    ) {
        val validation = if (downloadError == null) applyFamily(members) else downloadError
        completeCommand(document, validation)
    }

    /**
     * Accepts pending replaceRoutineConfiguration commands. Ids follow the shared 1 to 60
     * character pattern. Defaults are a 10-minute routine at 12:00 with every day bit set, and
     * values are clamped to the ranges publishRoutineConfiguration uses. Duplicates keep the first
     * entry, and the list is capped at maxRoutines.
     */
    fun listenForRoutineCommands(apply: (List<Routine>) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter {
                    it.getString("status") == "pending" &&
                        it.getString("type") == "replaceRoutineConfiguration"
                }
                ?.forEach { document ->
                    val source = document.get("routines") as? List<*> ?: return@forEach
                    val routines = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val id = (fields["id"] as? String)
                            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,60}")) }
                            ?: return@mapNotNull null
                        Routine(
                            id = id,
                            title = (fields["title"] as? String).orEmpty().take(80),
                            message = (fields["message"] as? String).orEmpty().take(240),
                            emoji = (fields["emoji"] as? String).orEmpty().ifBlank { "🗓️" }.take(12),
                            durationMinutes = ((fields["durationMinutes"] as? Number)?.toInt() ?: 10).coerceIn(1, 240),
                            startHour = ((fields["startHour"] as? Number)?.toInt() ?: 12).coerceIn(0, 23),
                            startMinute = ((fields["startMinute"] as? Number)?.toInt() ?: 0).coerceIn(0, 59),
                            daysMask = ((fields["daysMask"] as? Number)?.toInt() ?: 127).coerceIn(0, 127),
                            enabled = fields["enabled"] as? Boolean ?: true
                        )
                    }.distinctBy { it.id }.take(maxRoutines)
                    val error = apply(routines)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Accepts pending replaceUsageWindowConfiguration commands. A window without numeric
     * startMinute and endMinute is dropped rather than defaulted, daysMask defaults to 127, and
     * the list is capped at 24 like the publish side. Values are passed on unclamped, so apply
     * sees the numbers as sent.
     */
    fun listenForUsageWindowCommands(apply: (List<UsageWindow>) -> String?) {
        addCommandSnapshotHandler { snapshot, _ ->
            snapshot?.documents
                ?.filter {
                    it.getString("status") == "pending" &&
                        it.getString("type") == "replaceUsageWindowConfiguration"
                }
                ?.forEach { document ->
                    val source = document.get("usageWindows") as? List<*> ?: return@forEach
                    val windows = source.mapNotNull { item ->
                        val fields = item as? Map<*, *> ?: return@mapNotNull null
                        val id = (fields["id"] as? String)
                            ?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,60}")) }
                            ?: return@mapNotNull null
                        UsageWindow(
                            id = id,
                            name = (fields["name"] as? String).orEmpty().take(50),
                            startMinute = (fields["startMinute"] as? Number)?.toInt()
                                ?: return@mapNotNull null,
                            endMinute = (fields["endMinute"] as? Number)?.toInt()
                                ?: return@mapNotNull null,
                            daysMask = (fields["daysMask"] as? Number)?.toInt() ?: 127
                        )
                    }.distinctBy { it.id }.take(24)
                    val error = apply(windows)
                    completeCommand(document, error)
                }
        }
    }

    /**
     * Writes a pairing code document holding this device's id, its uid and the ticket expiry, then
     * waits for a caregiver to claim it. Without a signed-in user it reports that immediately, and
     * write failures go through friendlyError. A plain set replaces any earlier document with the
     * same code.
     */
    fun publishPairingTicket(ticket: PairingTicket, callback: (String) -> Unit) {
        val uid = auth.currentUser?.uid ?: return callback("Firebase todavía no está conectado")
        val codeRef = firestore.collection("pairingCodes").document(ticket.code)
        val payload = mapOf(
            "deviceId" to store.deviceId,
            "deviceUid" to uid,
            "expiresAt" to Timestamp(Date(ticket.expiresAt)),
            "createdAt" to FieldValue.serverTimestamp()
        )
        codeRef.set(payload)
            .addOnSuccessListener {
                callback("Código disponible para vincular")
                listenForPairingClaim(ticket, callback)
            }
            .addOnFailureListener { callback(it.friendlyError()) }
    }

    /**
     * Reattaches the claim listener for a stored ticket without rewriting the code document. An
     * expired ticket returns silently, without calling the callback.
     */
    fun resumePairingTicket(ticket: PairingTicket, callback: (String) -> Unit) {
        if (ticket.expiresAt <= System.currentTimeMillis()) return
        auth.currentUser ?: return callback("Firebase todavía no está conectado")
        listenForPairingClaim(ticket, callback)
    }

    /**
     * A claim is a caregiverUid field appearing on the code document. That uid is added to the
     * device's caregiverUids, and only after that update succeeds are the local ticket cleared,
     * the code document deleted and the listener removed. A failed update reports through the
     * callback and leaves the listener and ticket in place. Listener errors are ignored.
     */
    private fun listenForPairingClaim(ticket: PairingTicket, callback: (String) -> Unit) {
        val codeRef = firestore.collection("pairingCodes").document(ticket.code)
        // Only one pairing listener exists at a time; a new ticket replaces the previous listener.
        pairingListener?.remove()
        pairingListener = codeRef.addSnapshotListener { snapshot, error ->
            if (error != null || snapshot == null) return@addSnapshotListener
            val claimedUid = snapshot.getString("caregiverUid") ?: return@addSnapshotListener
            firestore.collection("devices").document(store.deviceId)
                .update("caregiverUids", FieldValue.arrayUnion(claimedUid))
                .addOnSuccessListener {
                    store.clearPairingTicket()
                    codeRef.delete()
                    pairingListener?.remove()
                    pairingListener = null
                    callback("Móvil parental vinculado correctamente")
                }
                .addOnFailureListener {
                    callback("No se pudo confirmar la vinculación: ${it.friendlyError()}")
                }
        }
    }

    /**
     * Stops listening and, when a ticket is given, deletes its code document; the stored ticket is
     * not cleared here.
     */
    fun cancelPairing(ticket: PairingTicket?) {
        pairingListener?.remove()
        pairingListener = null
        ticket?.let { firestore.collection("pairingCodes").document(it.code).delete() }
    }

    /**
     * Tears down all three listeners and forgets every command handler and cached snapshot.
     * Handlers must be registered again, and the next registration opens a fresh command listener.
     */
    fun disconnectListener() {
        listener?.remove()
        listener = null
        pairingListener?.remove()
        pairingListener = null
        commandListener?.remove()
        commandListener = null
        commandSnapshotHandlers.clear()
        latestCommandSnapshot = null
        latestCommandError = null
    }

    /**
     * Per-channel deduplication for configuration writes: the payload's string form is hashed and
     * compared with the last hash stored for that channel, and each skip is counted as
     * avoidedDuplicates. The hash is stored before the write, so a quick repeat is skipped while
     * the write is in flight. On failure the hash is removed only if it is still the stored one,
     * so a newer payload's hash is not erased and the failed payload can be sent again.
     */
    private fun publishIfChanged(channel: String, payload: Map<String, Any?>) {
        val hash = payload.toString().hashCode()
        val previous = lastPublishedHashes[channel]
        if (previous == hash) {
            incrementMetric("avoidedDuplicates")
            return
        }
        lastPublishedHashes[channel] = hash
        firestore.collection("devices").document(store.deviceId).set(payload, SetOptions.merge())
            .addOnSuccessListener { incrementMetric("publishedChanges") }
            .addOnFailureListener { lastPublishedHashes.remove(channel, hash) }
    }

    /**
     * Registers a handler on the shared command stream. A handler added after the listener has
     * fired gets the cached snapshot at once instead of waiting for the next change. Only the
     * first call opens the Firestore listener.
     */
    private fun addCommandSnapshotHandler(
        handler: (QuerySnapshot?, FirebaseFirestoreException?) -> Unit
    ) {
        commandSnapshotHandlers += handler
        latestCommandSnapshot?.let { handler(it, latestCommandError) }
        if (commandListener != null) return
        commandListener = pendingCommands().addSnapshotListener { snapshot, error ->
            latestCommandSnapshot = snapshot
            latestCommandError = error
            // Iterating over a copy lets a handler register another handler during dispatch
            // without a concurrent-modification error.
            commandSnapshotHandlers.toList().forEach { it(snapshot, error) }
        }
    }

    /**
     * At most five pending commands are visible at once. Completing one changes its status, which
     * drops it from the result and lets the next pending command in.
     */
    private fun pendingCommands() = firestore.collection("devices").document(store.deviceId)
        .collection("commands").whereEqualTo("status", "pending").limit(5)

    /**
     * Counts the outcome, marks the command applied or rejected with a server timestamp and an
     * error cut to 160 characters, and deletes the document ten seconds after the update succeeds.
     * If the update fails, the document keeps its pending status.
     */
    private fun completeCommand(
        document: DocumentSnapshot,
        error: String?
    ) {
        incrementMetric(if (error == null) "appliedCommands" else "rejectedCommands")
        val statusUpdate = if (error == null) {
            mapOf("status" to "applied", "appliedAt" to FieldValue.serverTimestamp())
        } else {
            mapOf("status" to "rejected", "error" to error.take(160), "appliedAt" to FieldValue.serverTimestamp())
        }
        document.reference.update(statusUpdate).addOnSuccessListener {
            handler.postDelayed({ document.reference.delete() }, 10_000L)
        }
    }

    /**
     * Read-modify-write on SharedPreferences; apply() saves asynchronously.
     */
    private fun incrementMetric(key: String) {
        metrics.edit().putInt(key, metrics.getInt(key, 0) + 1).apply()
    }

    /**
     * Every status carries the stored counters, so the caller sees running totals rather than
     * per-call numbers.
     */
    private fun status(connected: Boolean, message: String, caregivers: Int = 0) =
        RemoteCloudStatus(
            connected = connected,
            message = message,
            caregiverCount = caregivers,
            publishedChanges = metrics.getInt("publishedChanges", 0),
            avoidedDuplicates = metrics.getInt("avoidedDuplicates", 0),
            appliedCommands = metrics.getInt("appliedCommands", 0),
            rejectedCommands = metrics.getInt("rejectedCommands", 0)
        )

    /**
     * Turns Firebase errors into short user-facing Spanish messages. A missing Authentication
     * setup, permission errors, and offline or network failures are recognized by substrings in
     * any letter case. Anything else passes through cut to 140 characters, with a fallback when
     * the message is empty.
     */
    private fun Exception.friendlyError(): String {
        val text = message.orEmpty()
        return when {
            text.contains("CONFIGURATION_NOT_FOUND", ignoreCase = true) -> "Activá Authentication en Firebase"
            text.contains("PERMISSION_DENIED", ignoreCase = true) -> "Revisá Firestore y sus reglas de seguridad"
            text.contains("offline", ignoreCase = true) || text.contains("network", ignoreCase = true) ->
                "Sin Internet; se mantiene la configuración local"
            else -> text.ifBlank { "No se pudo conectar con Firebase" }.take(140)
        }
    }

    /**
     * Last published hash per channel name, kept in memory only, so after a process restart the
     * first publish on each channel is always written.
     */
    private val lastPublishedHashes = mutableMapOf<String, Int>()

    /**
     * Caps and intervals: 900,000 ms is a 15-minute status heartbeat, 300,000 ms a 5-minute lease
     * retry throttle and 600,000 ms a 10-minute lease. A device renewing on schedule therefore
     * refreshes its lease before it runs out.
     */
    private companion object {
        const val maxPictograms = 200
        const val maxFamilyMembers = 50
        const val maxProfessionals = 50
        const val maxRoutines = 100
        const val maxAgendaEvents = 200
        const val deviceHeartbeatMs = 900_000L
        const val leaseRenewIntervalMs = 300_000L
        const val profileLeaseDurationMs = 600_000L
        // Actions accepted by listenForDeviceControlCommands, whether they arrive as the type or
        // as controlAction.
        val deviceControlActions = setOf("repairProtections", "returnToTalriTor", "pauseNow")
    }
}
