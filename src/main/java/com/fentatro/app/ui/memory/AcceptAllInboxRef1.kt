/*
 * Binds MemoryViewModel.acceptAllInbox to a receiver as a no-argument function value that can be
 * passed around as a callback.
 */
package com.fentatro.app.ui.memory

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class AcceptAllInboxRef1(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoryViewModel::class.java, "acceptAllInbox", "acceptAllInbox()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeAcceptAllInbox()
    }

    /**
     * Throws ClassCastException if the receiver is not a MemoryViewModel.
     */
    fun invokeAcceptAllInbox() {
        (this.receiver as MemoryViewModel).acceptAllInbox()
    }
}
