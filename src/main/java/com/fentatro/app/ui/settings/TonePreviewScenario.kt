/*
 * One sample question with a separate answer text for each of five tone variants.
 */
package com.fentatro.app.ui.settings

internal data class TonePreviewScenario(
    val question: String,
    val friendAnswer: String,
    val helpfulAnswer: String,
    val expertAnswer: String,
    val customAnswer: String,
    val serverAnswer: String,
)
