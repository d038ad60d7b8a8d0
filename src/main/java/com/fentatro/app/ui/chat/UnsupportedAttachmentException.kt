/*
 * Signals a chat attachment that cannot be accepted, as an IllegalArgumentException.
 */
package com.fentatro.app.ui.chat

class UnsupportedAttachmentException(message: String) : IllegalArgumentException(message)
