/*
 * Separates images from videos when content types are checked and save specs are built.
 */
package com.fentatro.app.ui.chat

enum class ChatMediaKind {
    Image,
    Video,
}
