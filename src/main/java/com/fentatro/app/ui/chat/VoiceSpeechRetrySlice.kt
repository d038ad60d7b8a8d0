/*
 * Holds a piece of text with its absolute offset as an integer.
 */
package com.fentatro.app.ui.chat

data class VoiceSpeechRetrySlice(
    val text: String,
    val absoluteOffset: Int
)
