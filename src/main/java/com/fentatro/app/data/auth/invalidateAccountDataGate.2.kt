package com.fentatro.app.data.auth

/**
 * Invalidates the mutation gate for the session tokenStore currently reports.
 */
internal suspend fun LocalAccountDataCleaner.invalidateAccountDataGate() {
    accountDataMutationGate.invalidate(
        tokenStore.currentSession(),
    )
}
