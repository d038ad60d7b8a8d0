package com.fentatro.app.data.auth

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Process-wide authentication event bus.
 *
 * Uses [_events] with an extra buffer capacity of 1 and [MutableSharedFlow.tryEmit] so that
 * callers from synchronous, non-coroutine contexts can emit events without suspending.
 *
 * Consumers collect [events] from any coroutine scope.
 */
@Singleton
class AuthEventBus @Inject constructor() {
    /**
     * No replay: a collector that subscribes late misses earlier events.
     */
    private val _events = MutableSharedFlow<AuthEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<AuthEvent> = _events.asSharedFlow()

    /**
     * Signals an authentication failure.
     * [sessionEpoch] fences the signal to the session that produced the failure.
     */
    fun emitAuthFailed(sessionEpoch: Long) {
        // The tryEmit result is ignored; if a slow collector has filled the one buffer slot, this
        // event is dropped.
        _events.tryEmit(AuthEvent.AuthFailed(sessionEpoch))
    }

    /**
     * Signals that the account was deactivated.
     * [sessionEpoch] fences the signal to the session it applies to.
     */
    fun emitDeactivated(sessionEpoch: Long) {
        _events.tryEmit(AuthEvent.Deactivated(sessionEpoch))
    }

    /**
     * Signals a successful authentication.
     */
    fun emitAuthSuccess() {
        _events.tryEmit(AuthEvent.AuthSuccess)
    }
}
