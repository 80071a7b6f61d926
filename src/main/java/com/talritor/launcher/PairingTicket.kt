/*
 * Holds a pairing code and secret, valid only while now is before expiresAt.
 */
package com.talritor.launcher

data class PairingTicket(val code: String, val secret: String, val expiresAt: Long) {
    fun isValid(now: Long = System.currentTimeMillis()) = now < expiresAt
}
