package com.fentatro.app.ui.chat

import kotlinx.coroutines.delay

// Cancels the provider read if it is still running after ten minutes.
private suspend fun providerWatchdog(
    providerRead: ActiveDocumentProviderRead
) {
    // 600,000 ms is 10 minutes. If this coroutine is cancelled earlier, the read is never
    // cancelled here.
    delay(600_000L)
    providerRead.cancel()
}
