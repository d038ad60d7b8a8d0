package com.fentatro.app.ui.chat

/**
 * Called with the id of the retired source session.
 */
internal typealias SourceRetiredClearPendingResume = (sourceSessionId: String) -> Unit

// Uses the default value for the second parameter of clearPendingResume.
internal fun ChatViewModel.sourceRetiredClearPendingResume(): SourceRetiredClearPendingResume =
    this::clearPendingResume
