package com.fentatro.app.ui.chat

/**
 * Private to this file, with no message or cause.
 */
private class ChatFeatureProtocolViolation : IllegalStateException()
