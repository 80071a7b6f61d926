/*
 * Holds the figures shown for the remote-control connection, with defaults for before any
 * connection.
 */
package com.talritor.launcher

data class RemoteCloudStatus(
    val connected: Boolean = false,
    val message: String = "Sin conectar",
    val caregiverCount: Int = 0,
    val publishedChanges: Int = 0,
    val avoidedDuplicates: Int = 0,
    val appliedCommands: Int = 0,
    val rejectedCommands: Int = 0
)
