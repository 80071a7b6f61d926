/*
 * Describes one layer: a prompt with its pictogram choices.
 */
package com.talritor.launcher.model

data class PictoLayer(
    val id: String,
    val prompt: String,
    val choices: List<PictoChoice>,
)
