/*
 * Wraps MemoryViewModel.refreshSharedLinks on a bound receiver as a zero-argument function value
 * for callback use.
 */
package com.fentatro.app.ui.memory

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

class RefreshSharedLinksRef2(receiver: Any) : FunctionReferenceImpl(0, receiver, MemoryViewModel::class.java, "refreshSharedLinks", "refreshSharedLinks()V", 0), Function0<Any?> {
    override fun invoke() {
        invokeRefreshSharedLinks()
    }

    /**
     * The cast fails with ClassCastException for any receiver other than a MemoryViewModel.
     */
    fun invokeRefreshSharedLinks() {
        (this.receiver as MemoryViewModel).refreshSharedLinks()
    }
}
