/*
 * Identifies an utterance by its token, its index, its last index and its attempt number.
 */
package com.fentatro.app.ui.chat

data class VoiceUtteranceId(
    val token: Long,
    val index: Int,
    val lastIndex: Int,
    val attempt: Int
)
