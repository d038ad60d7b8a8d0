/*
 * Contract that writes an input stream according to a save spec and returns a Boolean.
 */
package com.fentatro.app.ui.chat

import java.io.InputStream

interface MediaStoreWriter {
    fun write(spec: ChatMediaSaveSpec, input: InputStream): Boolean
}
