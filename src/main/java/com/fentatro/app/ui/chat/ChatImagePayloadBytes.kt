/*
 * Returns a prepared chat image's bytes by delegating to preparedChatImageBytes.
 */
package com.fentatro.app.ui.chat

private fun chatImagePayloadBytes(payload: PreparedChatImage): ByteArray =
    preparedChatImageBytes(payload)
