/*
 * Wraps a file stream so that closing it also closes the asset descriptor that owns it.
 */
package com.fentatro.app.ui.chat

import android.content.res.AssetFileDescriptor

import java.io.FileInputStream
import java.io.FilterInputStream

internal class DocumentProviderInputStream(
    private val asset: AssetFileDescriptor,
    stream: FileInputStream,
) : FilterInputStream(stream) {
    override fun close() {
        try {
            super.close()
        } finally {
            // This runs even if the stream close throws, and any failure here is swallowed.
            runCatching { asset.close() }
        }
    }
}
