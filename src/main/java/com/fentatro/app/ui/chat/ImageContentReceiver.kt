/*
 * Handles content pasted or dropped into the chat composer and forwards at most one image URI per
 * receive to onReceiveImage. Each clip item is resolved to a URI and its type is looked up through
 * the content resolver. Only the first item judged an image is consumed; the rest are returned.
 */
package com.fentatro.app.ui.chat

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.content.MediaType
import androidx.compose.foundation.content.ReceiveContentListener
import androidx.compose.foundation.content.TransferableContent
import androidx.compose.foundation.content.consume
import androidx.compose.foundation.content.hasMediaType

class ImageContentReceiver(
    private val state: ChatUiState,
    private val onReceiveImage: (Uri) -> Unit,
    private val context: Context
) : ReceiveContentListener {
    override fun onDragEnd() {
        super.onDragEnd()
    }

    override fun onDragEnter() {
        super.onDragEnter()
    }

    override fun onDragExit() {
        super.onDragExit()
    }

    override fun onDragStart() {
        super.onDragStart()
    }

    override fun onReceive(transferableContent: TransferableContent): TransferableContent? {
        // While an upload or send is in progress, the content is returned unconsumed, so nothing
        // is inserted.
        if (state.uploading || state.sending) return transferableContent
        val hasImage = transferableContent.hasMediaType(MediaType.Image)
        var inserted = false
        return transferableContent.consume { item ->
            // Falls back to the intent data, then to a content:// URI pasted as text
            val uri = item.uri
                ?: item.intent?.data
                ?: item.text?.toString()
                    ?.takeIf { it.startsWith(prefix = "content://", ignoreCase = true) }
                    ?.let(Uri::parse)
            val mimeType = uri?.let {
                // A resolver failure counts as an unknown type rather than aborting the receive.
                runCatching { context.contentResolver.getType(it) }.getOrNull()
            }
            // For example, a clip with two image URIs forwards only the first one; the second item
            // returns false and stays in the remaining content.
            if (!inserted && uri != null && clipboardUriIsImage(hasImage, mimeType)) {
                inserted = true
                onReceiveImage(uri)
                true
            } else {
                false
            }
        }
    }
}

/** A received URI is taken as an image when the clip said so or the provider reports an image type. */
internal fun clipboardUriIsImage(hasImage: Boolean, mimeType: String?): Boolean =
    hasImage || mimeType?.startsWith("image/", ignoreCase = true) == true
