/*
 * Pairs a routine id with a minute count, visible only in this file.
 */
package com.talritor.launcher

private data class RoutineWarning(val routineId: String, val minutes: Int)
