/*
 * Pairs a chat's initial launch text with an auto-send flag.
 */
package com.fentatro.app.ui.chat

data class InitialChatLaunchText(
    val text: String,
    val autoSend: Boolean,
)
