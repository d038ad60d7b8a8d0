/*
 * Suspending extension on LocalAccountDataCleaner that only delegates to
 * accountScopedWorkCanceller.cancelAndJoin().
 */
package com.fentatro.app.data.auth

internal suspend fun LocalAccountDataCleaner.cancelAccountScopedWork() {
    accountScopedWorkCanceller.cancelAndJoin()
}
