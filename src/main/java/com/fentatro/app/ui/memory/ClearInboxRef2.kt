/*
 * Wraps MemoryViewModel.clearInbox on a bound receiver as a zero-argument function value for
 * callback use.
 */
package com.fentatro.app.ui.memory

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearInboxRef2(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoryViewModel::class.java, "clearInbox", "clearInbox()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeClearInbox()
    }

    /**
     * Throws ClassCastException unless the receiver is a MemoryViewModel.
     */
    fun invokeClearInbox() {
        (this.receiver as MemoryViewModel).clearInbox()
    }
}
