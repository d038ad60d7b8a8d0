/*
 * Caps chat text at a fixed character limit and chooses the initial input text for the chat.
 */
package com.fentatro.app.ui.chat

internal fun restoreChatPrompt(value: String?): String =
    limitChatInput(value.orEmpty())

internal fun resolveInitialChatLaunchText(
    preset: String?,
    draft: String?,
    alreadyConsumed: Boolean = false,
): InitialChatLaunchText {
    // Priority is: already consumed gives empty text, then a non-blank draft, then the preset. The
    // second value is true only when the preset supplied the text.
    if (alreadyConsumed) return InitialChatLaunchText("", false)
    val retainedDraft = limitChatInput(draft.orEmpty())
    if (retainedDraft.isNotBlank()) return InitialChatLaunchText(retainedDraft, false)
    val externalPresetText = limitChatInput(preset.orEmpty())
    return InitialChatLaunchText(externalPresetText, externalPresetText.isNotBlank())
}

// Maximum number of characters kept from a chat input.
internal const val MAX_CHAT_MESSAGE_LENGTH = 16_384
internal const val DOCUMENT_CONTEXT_SEPARATOR = "\n\n---\n\n"

/**
 * take keeps the first 16,384 characters and leaves shorter strings unchanged.
 */
internal fun limitChatInput(value: String): String = value.take(MAX_CHAT_MESSAGE_LENGTH)
