/*
 * Marker exception for a broken chat feature protocol. It carries no message.
 */
package com.fentatro.app.ui.chat

internal class ChatFeatureProtocolViolation : IllegalStateException()
