package com.talritor.launcher.model

/** Disponibilidad de un pictograma; por defecto, todos los días (127) y todo el día (0 a 1440 minutos). */
data class PictoAvailability(
    val pictogramId: String,
    val enabled: Boolean = true,
    val daysMask: Int = 127,
    val startMinute: Int = 0,
    val endMinute: Int = 1440,
    val hideOutsideSchedule: Boolean = false,
)
