package com.fentatro.app.ui.chat

private suspend fun restoreDraftForKey(viewModel: ChatViewModel, requestedKey: String): String {
    // Missing or null stored drafts become empty before limitChatInput applies.
    return viewModel.draftPreferences.getString(requestedKey, "").orEmpty().let(::limitChatInput)
}
