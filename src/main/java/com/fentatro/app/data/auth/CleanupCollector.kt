/*
 * A flow collector that ignores each emitted value and runs the pending account cleanup on every
 * emission.
 */
package com.fentatro.app.data.auth

import kotlinx.coroutines.flow.FlowCollector

internal class CleanupCollector(
    private val authRepository: AuthRepository
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        authRepository.completePendingAccountCleanup()
    }
}
