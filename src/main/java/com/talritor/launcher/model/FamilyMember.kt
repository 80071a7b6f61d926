/*
 * Describes a family member by relationship and emoji, with optional name and photo URI.
 */
package com.talritor.launcher.model

data class FamilyMember(
    val id: String,
    val relationship: String,
    val name: String = "",
    val photoUri: String? = null,
    val emoji: String
)
