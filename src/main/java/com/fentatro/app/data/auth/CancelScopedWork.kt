package com.fentatro.app.data.auth

private suspend fun LocalAccountDataCleaner.cancelScopedWork() {
    // Suspends through cancel and join, so callers resume once it returns.
    accountScopedWorkCanceller.cancelAndJoin()
}
