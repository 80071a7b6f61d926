/*
 * Pairs a package name with its display name.
 */
package com.talritor.launcher

internal data class CalmBridgeData(
    val packageName: String,
    val appName: String,
)
