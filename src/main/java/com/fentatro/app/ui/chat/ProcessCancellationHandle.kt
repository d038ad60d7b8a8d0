package com.fentatro.app.ui.chat

/**
 * A zero-argument callback that cancels the wrapped active document provider read.
 */
private class ProcessCancellationHandle(
    private val receiver: ActiveDocumentProviderRead
) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
