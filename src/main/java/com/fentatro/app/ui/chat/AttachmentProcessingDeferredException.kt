/*
 * File-private IOException that marks attachment processing as deferred; other files cannot see
 * it.
 */
package com.fentatro.app.ui.chat

import java.io.IOException

private class AttachmentProcessingDeferredException(message: String) : IOException(message)
