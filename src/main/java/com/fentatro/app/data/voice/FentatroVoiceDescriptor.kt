/*
 * A value describing one voice, which the ranking code sorts by network need, quality and latency.
 */
package com.fentatro.app.data.voice

data class FentatroVoiceDescriptor(
    val name: String,
    val languageTag: String,
    val networkConnectionRequired: Boolean,
    val quality: Int,
    val latency: Int,
)
