/*
 * Groups the launcher's family members, allowed apps, volume lock flag, routines, per-pictogram
 * availability rules and visual stories into one immutable value.
 */
package com.talritor.launcher

import com.talritor.launcher.model.AllowedApp
import com.talritor.launcher.model.FamilyMember
import com.talritor.launcher.model.PictoAvailability
import com.talritor.launcher.model.Routine
import com.talritor.launcher.model.VisualStory

data class PictoBackupData(
    val family: List<FamilyMember>,
    val apps: List<AllowedApp>,
    val volumeLocked: Boolean,
    val routines: List<Routine>,
    val availability: Map<String, PictoAvailability>,
    val stories: List<VisualStory>
)
