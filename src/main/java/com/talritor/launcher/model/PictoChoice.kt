package com.talritor.launcher.model

data class PictoChoice(
    val parts: List<Pictogram>,
    val nextLayerId: String? = null,
    val speaksInstead: Boolean = false,
    val isWholeMessage: Boolean = false,
) {
    /**
     * Throws NoSuchElementException if parts is empty, so every choice needs at least one
     * pictogram.
     */
    val card: Pictogram
        get() = parts.last()
}
