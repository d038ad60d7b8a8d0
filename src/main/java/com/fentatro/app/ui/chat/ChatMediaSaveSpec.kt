/*
 * Describes one file to save: its kind, name, MIME type and relative folder.
 */
package com.fentatro.app.ui.chat

data class ChatMediaSaveSpec(
    val kind: ChatMediaKind,
    val displayName: String,
    val mimeType: String,
    val relativePath: String,
)
