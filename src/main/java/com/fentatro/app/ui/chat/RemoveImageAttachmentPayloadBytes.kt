/*
 * Delegates to preparedChatImageBytes for the prepared image's bytes, which may be null.
 */
package com.fentatro.app.ui.chat

internal suspend fun removeImageAttachmentPayloadBytes(payload: PreparedChatImage): ByteArray? = preparedChatImageBytes(payload)
