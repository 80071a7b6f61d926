/*
 * Keeps the remote-control settings in a private SharedPreferences file: a device id, a profile
 * id, an active flag, a display name and a short-lived pairing ticket. The two id getters create
 * and save their value on first read, so later reads return the same string. createPairingTicket
 * stores a ticket. currentPairingTicket reads it back until it expires or clearPairingTicket
 * removes it.
 */
package com.talritor.launcher

import android.content.Context
import android.util.Base64
import java.security.SecureRandom
import java.util.UUID

/** Preferencias persistentes y ticket temporal de emparejamiento remoto. */
class RemoteControlStore(val context: Context) {
    private val preferences = context.getSharedPreferences("remote_control", Context.MODE_PRIVATE)

    /**
     * A random UUID is written with commit on the first read, so the same id survives restarts. An
     * id that is already stored is returned unchanged.
     */
    val deviceId: String get() =
        preferences.getString(KEY_DEVICE_ID, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(KEY_DEVICE_ID, it).commit()
        }

    /**
     * Falls back to deviceId and saves it, so a profile that was never assigned matches the
     * device.
     */
    val profileId: String get() =
        preferences.getString(KEY_PROFILE_ID, null) ?: deviceId.also {
            preferences.edit().putString(KEY_PROFILE_ID, it).commit()
        }

    fun assignProfile(id: String) {
        // Blank ids and the current id are ignored. Stored ids are cut to 80 characters, and
        // assigning one marks the profile active.
        if (id.isBlank() || id == profileId) return
        preferences.edit()
            .putString(KEY_PROFILE_ID, id.take(80))
            .putBoolean(KEY_PROFILE_ACTIVE, true)
            .commit()
    }

    var isProfileActive: Boolean
        get() = preferences.getBoolean(KEY_PROFILE_ACTIVE, true)
        set(value) {
            preferences.edit().putBoolean(KEY_PROFILE_ACTIVE, value).apply()
        }

    val deviceName: String get() =
        preferences.getString(KEY_DEVICE_NAME, "Dispositivo TalriTor") ?: "Dispositivo TalriTor"

    fun setDeviceName(value: String) {
        preferences.edit().putString(KEY_DEVICE_NAME, value.take(60)).apply()
    }

    fun createPairingTicket(now: Long = System.currentTimeMillis()): PairingTicket {
        val secureRandom = SecureRandom()
        // The code is always eight digits, padded with zeros: nextInt returning 42 gives
        // "00000042".
        val code = secureRandom.nextInt(100_000_000).toString().padStart(8, '0')
        // The 24 random bytes become a 32-character URL-safe Base64 string with no line breaks.
        val secretBytes = ByteArray(24).also(secureRandom::nextBytes)
        val secret = Base64.encodeToString(secretBytes, Base64.URL_SAFE or Base64.NO_WRAP)
        val ticket = PairingTicket(code, secret, now + TICKET_LIFETIME_MS)
        preferences.edit()
            .putString(KEY_PAIRING_CODE, ticket.code)
            .putString(KEY_PAIRING_SECRET, ticket.secret)
            .putLong(KEY_PAIRING_EXPIRES_AT, ticket.expiresAt)
            .apply()
        return ticket
    }

    fun currentPairingTicket(): PairingTicket? {
        val code = preferences.getString(KEY_PAIRING_CODE, null) ?: return null
        val secret = preferences.getString(KEY_PAIRING_SECRET, null) ?: return null
        val ticket = PairingTicket(
            code,
            secret,
            preferences.getLong(KEY_PAIRING_EXPIRES_AT, 0L)
        )
        // An expiry missing from storage reads as 0. The ticket is returned only if its isValid
        // check passes.
        return ticket.takeIf { it.isValid() }
    }

    fun clearPairingTicket() {
        preferences.edit()
            .remove(KEY_PAIRING_CODE)
            .remove(KEY_PAIRING_SECRET)
            .remove(KEY_PAIRING_EXPIRES_AT)
            .apply()
    }

    private companion object {
        const val TICKET_LIFETIME_MS = 10 * 60 * 1000L
        const val KEY_DEVICE_ID = "device_id"
        const val KEY_PROFILE_ID = "profile_id"
        const val KEY_PROFILE_ACTIVE = "profile_active"
        const val KEY_DEVICE_NAME = "device_name"
        const val KEY_PAIRING_CODE = "pairing_code"
        const val KEY_PAIRING_SECRET = "pairing_secret"
        const val KEY_PAIRING_EXPIRES_AT = "pairing_expires_at"
    }
}
