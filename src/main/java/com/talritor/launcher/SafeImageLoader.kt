/*
 * Loads an image uri into an ImageView, downscaled by a power-of-two sample. It reads the bounds
 * first and then decodes, and keeps the old image on any failure.
 */
package com.talritor.launcher

import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView

fun ImageView.setScaledUri(uri: String?, maxPixels: Int = 640) {
    if (uri.isNullOrBlank()) return
    if (tag == uri) return
    val bitmap = runCatching {
        val parsed = Uri.parse(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        var sample = 1
        // Doubles until both sides fit: 2000x1500 with 640 gives 1000x750, then 500x375, so sample
        // is 4.
        while (bounds.outWidth / sample > maxPixels || bounds.outHeight / sample > maxPixels) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample.coerceAtLeast(1) }
        context.contentResolver.openInputStream(parsed)?.use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()
    // The tag marks only a loaded uri, so a failed one is tried again when it is set next.
    if (bitmap != null) { setImageBitmap(bitmap); tag = uri }
}
