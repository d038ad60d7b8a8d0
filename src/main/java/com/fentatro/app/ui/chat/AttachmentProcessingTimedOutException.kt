/*
 * File-private IOException that marks attachment processing as timed out.
 */
package com.fentatro.app.ui.chat

import java.io.IOException

private class AttachmentProcessingTimedOutException(message: String) : IOException(message)
