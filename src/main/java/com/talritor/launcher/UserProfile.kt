/*
 * Holds the user's name, birth date, avatar, optional photo and two display toggles, with
 * first-use defaults.
 */
package com.talritor.launcher

data class UserProfile(
    val preferredName: String = "Mateo",
    val birthDate: String = "2014-01-01",
    val avatar: String = "👋",
    val photoUri: String? = null,
    val photoPath: String? = null,
    val spokenGreeting: Boolean = true,
    val showWeeklyCalendar: Boolean = true
)
