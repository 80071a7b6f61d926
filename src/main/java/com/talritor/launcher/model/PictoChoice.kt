package com.talritor.launcher.model

data class PictoChoice(
    val pictograms: List<Pictogram>,
    val nextLayerId: String? = null,
    val speaksImmediately: Boolean = false,
    val replacesPhrase: Boolean = false,
) {
    /**
     * Throws NoSuchElementException if pictograms is empty, so every choice needs at least one
     * pictogram.
     */
    val card: Pictogram
        get() = pictograms.last()
}
