package com.fentatro.app.data.auth

// Invalidates pending account data mutations for the session that is current right now.
internal suspend fun LocalAccountDataCleaner.invalidateAccountDataGate() {
    // The session is read when this runs, not captured earlier.
    accountDataMutationGate.invalidate(tokenStore.currentSession())
}
