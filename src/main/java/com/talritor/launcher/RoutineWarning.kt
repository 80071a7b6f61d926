/*
 * Pairs a routine id with a minute count.
 */
package com.talritor.launcher

internal data class RoutineWarning(val routineId: String, val minutes: Int)
