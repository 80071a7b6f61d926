/*
 * Draws a full-screen overlay window that takes no focus and no touches, tinted in proportion to
 * the warmth extra, and removes the overlay when the service is destroyed. Later start commands
 * reuse the one overlay view and only change its colour. A companion flag records whether an
 * overlay was actually added, so isActive() reports that.
 */
package com.talritor.launcher

import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.IBinder
import android.view.View
import android.view.WindowManager

/** Capa cálida sobre toda la pantalla, tan intensa como el porcentaje de calidez. */
class BlueLightFilterService : Service() {
    private var overlay: View? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, or a missing extra gives 35. For example, 150
        // clamps to 100, and 35 gives an alpha of 35 * 180 / 100 = 63.
        val warmth = (intent?.getIntExtra(EXTRA_WARMTH, 35) ?: 35).coerceIn(0, 100)
        // overlay is set only after addView succeeds. If adding failed on an earlier command, this
        // command builds and tries a new view.
        val view = overlay ?: View(this).also { view ->
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT
            )
            // Without the overlay permission nothing is drawn and the filter stays inactive.
            runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).addView(view, params) }
                .onSuccess { overlay = view }
        }
        // 100% warmth is an amber layer at about 70% opacity.
        view.setBackgroundColor(Color.argb(warmth * 180 / 100, 255, 140, 0))
        // active follows whether a window is attached, not the warmth. At 0% warmth it is still
        // true.
        active = overlay != null
        return START_STICKY
    }

    override fun onDestroy() {
        // A failure to remove the view is swallowed, so overlay and active are still reset below.
        overlay?.let { view -> runCatching { (getSystemService(WINDOW_SERVICE) as WindowManager).removeView(view) } }
        overlay = null
        active = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val EXTRA_WARMTH = "warmth_percent"
        private var active = false

        fun isActive(): Boolean = active
    }
}
