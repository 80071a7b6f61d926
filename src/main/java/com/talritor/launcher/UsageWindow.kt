/*
 * Names a minute range and a seven-bit day mask, all days by default.
 */
package com.talritor.launcher

data class UsageWindow(
    val id: String,
    val name: String,
    val startMinute: Int,
    val endMinute: Int,
    val daysMask: Int = 0b1111111
)
