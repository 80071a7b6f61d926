package com.talritor.launcher

import android.content.Context
import android.content.Intent
import java.util.Calendar

/** Enciende el filtro de luz azul dentro de su horario y lo apaga fuera de él. */
object BlueLightManager {
    fun checkAndApply(context: Context, nowMillis: Long = System.currentTimeMillis()) {
        val settings = AppSettingsStore(context)
        val hour = Calendar.getInstance().apply { timeInMillis = nowMillis }.get(Calendar.HOUR_OF_DAY)
        val intent = Intent(context, BlueLightFilterService::class.java)
        if (settings.isBlueLightFilterEnabled() &&
            isInside(hour, settings.getBlueLightStartHour(), settings.getBlueLightEndHour())
        ) {
            context.startService(
                intent.putExtra(BlueLightFilterService.EXTRA_WARMTH, settings.getBlueLightWarmthPercent())
            )
        } else {
            context.stopService(intent)
        }
    }

    /** [start, end) in hours; a start after the end crosses midnight, and start == end is empty. */
    private fun isInside(hour: Int, startHour: Int, endHour: Int): Boolean =
        if (startHour <= endHour) hour in startHour until endHour
        else hour >= startHour || hour < endHour
}
