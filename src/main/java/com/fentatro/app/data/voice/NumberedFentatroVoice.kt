/*
 * Pairs a voice with its 1-based position in the ranked order.
 */
package com.fentatro.app.data.voice

data class NumberedFentatroVoice(
    val number: Int,
    val descriptor: FentatroVoiceDescriptor,
)
