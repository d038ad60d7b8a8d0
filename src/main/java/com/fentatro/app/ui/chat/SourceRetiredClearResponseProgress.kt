/*
 * Exposes clearResponseProgress as a function value that takes a source session id.
 */
package com.fentatro.app.ui.chat

internal typealias SourceRetiredClearResponseProgress = (sourceSessionId: String) -> Unit

internal fun ChatViewModel.sourceRetiredClearResponseProgress(): SourceRetiredClearResponseProgress =
    this::clearResponseProgress
